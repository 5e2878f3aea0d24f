/*
 * Runs the main designer screen: a 3D car drawn in a GL surface view, a strip of foil thumbnails
 * for the selected selector, and buttons for undo, unwrap, background, sharing and a
 * calculator-or-mail action. A foil reaches the car by a double tap on its thumbnail or by
 * dragging it onto the surface; both paths build a material and queue it onto the surface's event
 * queue. Two loaders fill the car and the foil list, and onResume restarts them when the stored
 * car or selector has changed. Pro status comes from the server account, with In-app Billing as
 * fallback, and decides whether the calculator or the mail sender is offered. Update and push
 * broadcasts open notification dialogs, downloading the linked news first when it is not stored
 * yet.
 */
package com.meldenex.carwrapper.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.appupdater.AppUpdater;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.gl.DesignerSurfaceView;
import com.meldenex.carwrapper.android.utils.FoilEmailSender;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.views.CenterZoomLayoutManager;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.api.model.requests.AccountsGetRequest;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.helpers.MaterialHelper;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.utils.FileManager;
import com.meldenex.common.utils.LocaleHelper;
import com.meldenex.common.utils.iab.IabHelper;
import com.meldenex.common.utils.iab.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends ImagePickerActivity, which supplies showImagePicker and calls back onImagePickerResult
 * with the chosen background bitmap.
 */
public class MainActivity extends ImagePickerActivity {

    private static final Logger LOG = Logger.getLogger(MainActivity.class.getName());
    /**
     * Distinct loader ids, so restarting one loader in onResume never replaces the other in the
     * LoaderManager.
     */
    private static final int LOADER_CAR = 0;
    private static final int LOADER_FOILS = 1;

    /**
     * Action handled by UpdateReceiver; it is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from within the app reach it.
     */
    public static final String ACTION_NOTIFICATION = "com.meldenex.carwrapper.android.ACTION_NOTIFICATION";
    /**
     * Extra keys shared by launch intents and by broadcasts; the news id may arrive as a Long or
     * as a String, and handleIntent accepts both.
     */
    public static final String EXTRA_NOTIFICATION_TITLE = "title";
    public static final String EXTRA_NOTIFICATION_MESSAGE = "message";
    public static final String EXTRA_NOTIFICATION_NEWS_ID = "newsId";

    private ImageButton imgMenu;
    private DesignerSurfaceView surfaceView;

    private TextView imageView_changeBackground;
    private TextView imageView_share;
    private RecyclerView recyclerView_foils;
    private TextView textUndo;
    private TextView textUnwrap;
    private FoilsAdapter foilsAdapter;
    private Car car;
    /**
     * True when the layout has no toolbar; it selects between the on-screen calculator button and
     * the action bar menu.
     */
    private boolean isPhone;
    private ContentLoadingProgressBar contentLoadingProgressBar_progress;
    private LoaderManager.LoaderCallbacks<Car> loaderCarCallback;
    private LoaderManager.LoaderCallbacks<List<ColourCard>> loaderFoilsCallback;
    private UpdateReceiver updateReceiver;
    /**
     * Forces both loaders and the car model to load on the first onResume, whatever the stored ids
     * are.
     */
    private boolean firstTimeResume;
    /**
     * Starts at -1 so the first onResume always sees a car change; comparing it with the stored id
     * later detects a switch of car.
     */
    private long currentCarId = -1;
    /**
     * Selector id the foils loader last read; onResume restarts that loader when the preferences
     * hold a different one.
     */
    private long lastLoadedSelector = -1;
    private boolean isPro = false;

    /**
     * The same listener instances are reattached by the undo and unwrap toggles below, so enabling
     * a button restores exactly this action.
     */
    private View.OnClickListener onUndoClickListener = view -> surfaceView.queueEvent(() -> surfaceView.undoCommand());
    private View.OnClickListener onUnwrapClickListener = view -> surfaceView.queueEvent(() -> surfaceView.setOriginalMaterial());

    private IabHelper mHelper;
    /**
     * True while a notification dialog waits for its news item to download; UpdateReceiver then
     * rebuilds the dialog from the activity's own intent.
     */
    boolean showNotificationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView, so the layout is inflated with strings of the chosen app
        // language.
        LocaleHelper.setLocale(this, App.get(this).getPrefs().getAppLanguage());

        // Subscribe to the topic given by a cwrpush link
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            // The host part of the link is the topic name handed to the subscription.
            if (uri.getScheme().equals(QRCodeActivity.CWRPUSH_SCHEME)) {
                QRCodeActivity.subscribeTopic(this, uri.getHost());
            }
        }
        // AppUpdater init
        AppUpdater appUpdater=new AppUpdater(this);
        appUpdater.start();

        // The stored flag is used at once; checkUserDataPremium may change it later, after its
        // server or billing check completes.
        isPro = App.get(this).getPrefs().getPro();
        checkUserDataPremium();

        setContentView(R.layout.activity_main);

        contentLoadingProgressBar_progress = findViewById(R.id.contentLoadingProgressBar_progress);

        Toolbar toolbar = findViewById(R.id.toolBar);
        // Only the larger layout has a toolbar, so its absence marks the phone layout, where
        // button_calculator stands in for the action bar item.
        isPhone = toolbar == null;
        if (isPhone) {
            findViewById(R.id.button_calculator).setOnClickListener(view -> startCalculatorActivity());
        } else {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.hamburger);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        textUndo = findViewById(R.id.textView_undo);
        textUndo.setOnClickListener(onUndoClickListener);
        textUnwrap = findViewById(R.id.textView_unwrap);
        textUnwrap.setOnClickListener(onUnwrapClickListener);

        surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setOnDragListener(new SurfaceDragListener());
        // The click listener is removed, not only dimmed, so a disabled undo at half alpha ignores
        // taps until the surface reports it enabled again.
        surfaceView.setOnUndoListener(enabled -> {
            if (enabled) {
                textUndo.setOnClickListener(onUndoClickListener);
                textUndo.setAlpha(1f);
            } else {
                textUndo.setOnClickListener(null);
                textUndo.setAlpha(0.5f);
            }
        });
        // Same toggle as for undo: a disabled unwrap button drops its listener and shows at half
        // alpha.
        surfaceView.setOnUnwrapListener(enabled -> {
            if (enabled) {
                textUnwrap.setOnClickListener(onUnwrapClickListener);
                textUnwrap.setAlpha(1f);
            } else {
                textUnwrap.setOnClickListener(null);
                textUnwrap.setAlpha(0.5f);
            }
        });

        firstTimeResume = true;
        imgMenu = findViewById(R.id.imageButton_menu);

        recyclerView_foils = findViewById(R.id.recyclerView_foils);
        recyclerView_foils.setLayoutManager(new CenterZoomLayoutManager(this));
        foilsAdapter = new FoilsAdapter();
        recyclerView_foils.setAdapter(foilsAdapter);
        imageView_changeBackground = findViewById(R.id.imageView_changeBackground);
        // The picker gets the same file that applyImageFromFile reads below, so a custom
        // background set here is shown again on the next start.
        imageView_changeBackground.setOnClickListener(view -> showImagePicker(App.get(this).getFileManager().getFileForCustomBackground(), Type.Background));
        imageView_share = findViewById(R.id.imageView_share);
        imageView_share.setOnClickListener(view -> shareScreenshot());
        findViewById(R.id.button_materials).setOnClickListener(view -> startActivity(new Intent(this, MaterialsActivity.class)));

        // Must run before the first onResume, which passes these callbacks to restartLoader.
        setupLoaderCallbacks();

        imgMenu.setOnClickListener(view -> startActivity(new Intent(this, MainMenuActivity.class)));

        applyImageFromFile(App.get(this).getFileManager().getFileForCustomBackground());

        showNotificationDialog=false;
        // Skipped when the activity is recreated from saved state, so a rotation does not show the
        // notification dialog a second time.
        if(savedInstanceState==null){
            handleIntent(getIntent());
        }

        // Show on boarding until it was shown once
        if (!App.get(this).getPrefs().wasOnBoardingShown()) {
            startActivity(new Intent(this,OnBoardingActivity.class));
        }
    }

    /**
     * Builds both loader callbacks; the loaders themselves are created and restarted only from
     * onResume.
     */
    private void setupLoaderCallbacks() {
        loaderCarCallback = new LoaderManager.LoaderCallbacks<Car>() {
            @NonNull
            @Override
            public Loader<Car> onCreateLoader(int id, @Nullable Bundle args) {
                return new DaoLoader<Car>(MainActivity.this) {
                    @Override
                    public Car loadInBackground() {
                        // The car id is read from the preferences at load time, so a restarted
                        // loader picks up whichever car is now selected.
                        return App.get(getContext()).getDao().getCarDao().getCar(Prefs.get(getContext()).getCurrentCarId(), true);
                    }
                };
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Car> loader, Car car) {
                // The car stays null until this runs; shareScreenshot and startCalculatorActivity
                // both check for that.
                MainActivity.this.car = car;
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Car> loader) {

            }
        };
        loaderFoilsCallback = new LoaderManager.LoaderCallbacks<List<ColourCard>>() {
            @NonNull
            @Override
            public Loader<List<ColourCard>> onCreateLoader(int id, @Nullable Bundle args) {
                return new DaoLoader<List<ColourCard>>(MainActivity.this) {
                    @Override
                    public List<ColourCard> loadInBackground() {
                        long selectedSelector = App.get(MainActivity.this).getPrefs().getSelectedSelector();
                        // Records the selector actually loaded, so a later onResume can tell
                        // whether the preferences moved on since.
                        lastLoadedSelector = selectedSelector;
                        return App.get(getBaseContext()).getDao().getFoilDao().getFoilForSelectorId(selectedSelector);
                    }
                };
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<ColourCard>> loader, List<ColourCard> colourCards) {
                // The list is replaced wholesale and no diff is computed, hence the full
                // notifyDataSetChanged; thumbnail tags and drag indices refer to positions in this
                // list.
                foilsAdapter.foils = colourCards;
                foilsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<ColourCard>> loader) {

            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance receives later notification intents here and routes them through the
        // same handling as onCreate.
        handleIntent(intent);
    }

    @Override
    public void onImagePickerResult(Bitmap resultBitmap) {
        // The progress bar shows at once; the background is set on the surface 1000 ms later, and
        // the bar is hidden only after that.
        contentLoadingProgressBar_progress.setVisibility(View.VISIBLE);
        surfaceView.postDelayed(() -> {
            surfaceView.setupBackground(resultBitmap);
            runOnUiThread(() -> contentLoadingProgressBar_progress.setVisibility(View.GONE));
        }, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items lead to startCalculatorActivity, which itself chooses between the
        // calculator and the mail sender by pro status.
        if (item.getItemId() == R.id.action_mail || item.getItemId() == R.id.action_calculator) {
            startCalculatorActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loading is cancelled only when the activity is finishing, so a plain pause keeps the car
        // load going.
        if (isFinishing()) {
            surfaceView.cancelLoading();
        }
        surfaceView.onPause();
        // One call removes both filters registered in onResume, since unregistering a receiver
        // drops every filter it was registered with.
        getApplication().unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created once and reused across resumes, so onPause always unregisters the same instance
        // that was registered.
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
        }
        // Two filters on one receiver: update info and in-app notifications are received only
        // between onResume and onPause.
        ContextCompat.registerReceiver(getApplication(), updateReceiver,
                new IntentFilter(UpdateManager.ACTION_INFO), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getApplication(), updateReceiver,
                new IntentFilter(MainActivity.ACTION_NOTIFICATION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Need to call here for case when user enables Pro through InAppBilling
        isPro = App.get(this).getPrefs().getPro();
        refreshViewAccPro();

        // For example, on the first resume the field is -1 and the stored id is 5: the history is
        // cleared, carChanged is true and the field becomes 5; a later resume with id 5 changes
        // nothing.
        long currentCarId = Prefs.get(this).getCurrentCarId();
        if (this.currentCarId != currentCarId) {
            surfaceView.removeHistory();
        }
        boolean carChanged = this.currentCarId != currentCarId;
        this.currentCarId = currentCarId;

        // The foils reload on the first resume or when the stored selector differs from
        // lastLoadedSelector, e.g. 3 loaded and 4 now stored.
        if (firstTimeResume || lastLoadedSelector != App.get(this).getPrefs().getSelectedSelector()) {
            getSupportLoaderManager().restartLoader(LOADER_FOILS, null, loaderFoilsCallback);
        }
        if (firstTimeResume || carChanged) {
            // restartLoader, as the loader keeps the car that it loaded before
            getSupportLoaderManager().restartLoader(LOADER_CAR, null, loaderCarCallback);
            // A new car's model file is loaded into the surface before it resumes; an unchanged
            // car instead resumes after 600 ms with cumulative drawing turned on.
            surfaceView.loadCar(new FileManager(this).getCarModel(currentCarId));
            surfaceView.onResume();
        } else {
            surfaceView.postDelayed(() -> {
                surfaceView.setDrawCumulative(true);
                surfaceView.onResume();
            }, 600);
        }
        firstTimeResume = false;

        // Rebuilds the options menu, as the pro flag read above may have changed since it was last
        // built.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The phone layout has no action bar menu; returning true without inflating anything
        // leaves it empty.
        if (isPhone) {
            return true;
        }

        // The menu is inflated only for pro users with the calculator item enabled, so in every
        // other case it holds neither item.
        if(isPro && Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator)) {
            getMenuInflater().inflate(R.menu.action_bar_main_activity, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showCalculator;
        if(isPro && Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator)) {
            showCalculator=true;
        } else {
            showCalculator =false;
        }
        // Both items are looked up with null checks, since the menu may not have been inflated;
        // whenever present, exactly one of calculator and mail is visible.
        if (menu != null && menu.findItem(R.id.action_calculator) != null) {
            menu.findItem(R.id.action_calculator).setVisible(showCalculator);
        }
        if (menu != null && menu.findItem(R.id.action_mail) != null) {
            menu.findItem(R.id.action_mail).setVisible(!showCalculator);
        }
        return true;
    }

    private void handleIntent(Intent intent) {
        // Intents relaunched from the recent apps list carry old extras, so they are ignored to
        // avoid showing a stale dialog again.
        if ((intent.getFlags() &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if (intent.hasExtra(EXTRA_NOTIFICATION_MESSAGE)) {
                // A news id of 0 means no linked news. A String id is parsed, and an unparsable
                // one such as "abc" is logged and left at 0, giving a dialog without a detail
                // button.
                long newsId = 0;
                if (intent.hasExtra(EXTRA_NOTIFICATION_NEWS_ID)) {
                    Object newsIdObj = intent.getExtras().get(EXTRA_NOTIFICATION_NEWS_ID);
                    if (newsIdObj instanceof Long) {
                        newsId = (Long) newsIdObj;
                    } else if (newsIdObj instanceof String) {
                        try {
                            newsId = Long.parseLong((String) newsIdObj);
                        } catch (NumberFormatException e) {
                            LOG.log(Level.SEVERE, "Invalid news id value", e);
                        }
                    }
                }
                showNotificationDialog(
                        intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                        intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE),
                        newsId, true);
            }
        }
    }

    /**
     * When the news item is linked but not stored and needLoadNews is true, the arguments are
     * parked on the activity intent and a news download starts; UpdateReceiver calls back with
     * needLoadNews false, so a still-missing item then shows a plain dialog instead of downloading
     * again.
     */
    private void showNotificationDialog(String title, String message, long newsId, boolean needLoadNews) {
        // Cleared first, so any call that shows a dialog also ends a pending wait for news.
        showNotificationDialog=false;
        NewsItem newsItem = null;
        if (newsId != 0) {
            newsItem = App.get(this).getDao().getNewsDao().getNewsItem(newsId);
        }
        if (newsId != 0 && newsItem == null && needLoadNews) {
            //we need to download it
            setIntent(getIntent()
                    .putExtra(EXTRA_NOTIFICATION_TITLE, title)
                    .putExtra(EXTRA_NOTIFICATION_MESSAGE, message)
                    .putExtra(EXTRA_NOTIFICATION_NEWS_ID, newsId));
            // Set only after the extras are on the intent, as UpdateReceiver reads title, message
            // and id from getIntent().
            showNotificationDialog=true;
            App.get(this).getUpdateManager().downloadNews();
        } else {
            // show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(R.string.alertOkBtn, null);
            if (newsItem != null) {
                // newsItem is reassigned above and so is not effectively final; the copy lets the
                // lambda capture it.
                NewsItem n = newsItem;
                builder.setPositiveButton(R.string.alertDetail, (dialog, which) ->
                        startActivity(new Intent(this, NewsDetailActivity.class).
                                putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM, n)));
            }
            builder.show();
        }
    }

    private void shareScreenshot() {
        // The screenshot is named after the car, so it is shared once the car has loaded.
        if (car != null) {
            // The shared file is named from brand and series, e.g. brand "A" and series "B" give
            // "A - B.png".
            surfaceView.shareScreenshot(this, contentLoadingProgressBar_progress,
                    String.format("%1$s - %2$s", car.brandName, car.carSeries) + ".png");
        }
    }

    /**
     * Each list item is a single ImageButton, held directly as the holder's view.
     */
    private static class FoilViewHolder extends RecyclerView.ViewHolder {
        ImageButton button;

        FoilViewHolder(ImageButton foilImage) {
            super(foilImage);
            button = foilImage;
        }
    }

    /**
     * Adapter positions are stored as view tags; a single tap opens the foil's details, a double
     * tap applies it, and a long press starts a drag onto the surface.
     */
    private class FoilsAdapter extends RecyclerView.Adapter<FoilViewHolder> {

        private float startX;
        private float startY;
        /**
         * Largest offset in either axis, in pixels, that isAClick still treats as a click.
         */
        private final int CLICK_ACTION_THRESHOLD = 5;
        private DoubleClickListener doubleClickListener = new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The tag set in onBindViewHolder gives the foil's position; SingleFoilActivity
                // receives the current selector and the foil's id.
                int position = (Integer) v.getTag();
                final ColourCard foil = foils.get(position);
                startActivity(new Intent(MainActivity.this, SingleFoilActivity.class)
                        .putExtra(SingleFoilActivity.SELECTOR_ID, App.get(MainActivity.this).getPrefs().getSelectedSelector())
                        .putExtra(SingleFoilActivity.SELECTED_FOIL_ID, foil.id)
                );
            }

            @Override
            public void onDoubleClick(View v) {
                int position = (Integer) v.getTag();
                final ColourCard foil = foils.get(position);
                App app = App.get(MainActivity.this);
                // The helper is built on the UI thread with caches keyed by the surface's GL cache
                // id, while the material itself is created inside the queued event.
                final MaterialHelper materialHelper = new MaterialHelper(MainActivity.this,
                        app.getTextureCache(surfaceView.getGLCacheId()),
                        app.getShaderCache(surfaceView.getGLCacheId()),
                        app.getAppSettings());
                surfaceView.queueEvent(() -> {
                    BaseFoilMaterial baseFoilMaterial = materialHelper.createMaterial(foil, 256.0f, 256.0f);
                    surfaceView.setMaterial(baseFoilMaterial, foil);
                });
            }
        };

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                // True only when both offsets are at most 5: offsets 3 and 4 count as a click,
                // while 6 in either axis does not.
                return !(differenceX > CLICK_ACTION_THRESHOLD/* =5 */ || differenceY > CLICK_ACTION_THRESHOLD);
            }

            @Override
            public boolean onLongClick(View view) {
                float endX = view.getX();
                float endY = view.getY();
                if(! isAClick(startX, endX, startY, endY)) {
                    int position = (Integer) view.getTag();
                    view.startDrag(
                            new ClipData(FOIL_CLIP_LABEL, new String[]{FOIL_CLIP_MIME}, new ClipData.Item(Uri.parse(String.format(Locale.US, FOIL_CLIP_URI_FORMAT, position)))),
                            new View.DragShadowBuilder(view) {
                                @Override
                                public void onProvideShadowMetrics(Point outShadowSize, Point outTouchPoint) {
                                    super.onProvideShadowMetrics(outShadowSize, outTouchPoint);
                                    // Moves the touch point from the shadow's centre to 30% of its
                                    // width and height, e.g. (60, 30) for a 200 by 100 shadow, so
                                    // the finger sits towards the top left of the thumbnail.
                                    outTouchPoint.set((int)(outShadowSize.x*0.3f), (int)(outShadowSize.y*0.3f));
                                }
                            },
                            view,
                            0
                    );
                }
                // Returning true consumes the long press, so no click, and thus no single or
                // double tap, follows it.
                return true;
            }
        };

        private List<ColourCard> foils = new ArrayList<>();

        @NonNull
        @Override
        public FoilViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageButton imageButton = (ImageButton) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foil_thumbnail, parent, false);
            return new FoilViewHolder(imageButton);
        }

        @Override
        public void onBindViewHolder(@NonNull FoilViewHolder holder, int position) {
            final ColourCard foil = foils.get(position);
            // Rebinding rewrites the tag, so a recycled view always reports the position it
            // currently shows.
            holder.button.setTag(position);
            holder.button.setBackgroundResource(R.drawable.normal_shape);
            if (foil.image != null) {
                holder.button.setImageBitmap(foil.image);
            } else {
                // Cleared explicitly, so a recycled view does not keep showing the previous foil's
                // bitmap.
                holder.button.setImageDrawable(null);
            }
            holder.button.setOnClickListener(doubleClickListener);
            holder.button.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public int getItemCount() {
            return foils.size();
        }
    }

    /**
     * Label, MIME type and URI format of a foil drag; the MIME type is matched on drag start and
     * the number after the last '/' is the list position.
     */
    private static final String FOIL_CLIP_LABEL = "foil";
    private static final String FOIL_CLIP_MIME = "material/" + FOIL_CLIP_LABEL;
    private static final String FOIL_CLIP_URI_FORMAT = "material://" + FOIL_CLIP_LABEL + "/%d";

    private class SurfaceDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false for a foreign MIME type means the surface receives no
                    // further events of that drag, including its drop.
                    return event.getClipDescription().hasMimeType(FOIL_CLIP_MIME);
                // A drop without clip data is ignored; either way the event is reported as
                // handled.
                case DragEvent.ACTION_DROP:
                    ClipData clipData = event.getClipData();
                    if (clipData != null) {
                        int index = getIndexFromClipData(clipData);
                        createAndSetMaterialByIndex(index, event);
                    }
            }
            return true;
        }
    }

    private int getIndexFromClipData(ClipData clipData) {
        String uriPath = clipData.getItemAt(clipData.getItemCount() - 1).getUri().getPath();
        return Integer.parseInt(uriPath.substring(uriPath.lastIndexOf('/') + 1));
    }

    /**
     * With a drop event the material goes to the dropped point on the surface; with null it is
     * applied without coordinates.
     */
    private void createAndSetMaterialByIndex(int index, @Nullable DragEvent event) {

        ColourCard foil = foilsAdapter.foils.get(index);
        if (foil == null) {
            return;
        }
        App app = App.get(this);
        final MaterialHelper materialHelper = new MaterialHelper(this,
                app.getTextureCache(surfaceView.getGLCacheId()),
                app.getShaderCache(surfaceView.getGLCacheId()),
                app.getAppSettings());

        // The drop's coordinates are the surface's own. They are read here, as the event is
        // recycled once its dispatch is over.
        final float x = event != null ? event.getX() : 0;
        final float y = event != null ? event.getY() : 0;

        // Creation and assignment run together in the queued event, with the same 256 by 256 size
        // as the double-tap path.
        surfaceView.queueEvent(() -> {
            BaseFoilMaterial baseFoilMaterial = materialHelper.createMaterial(foil, 256.0f, 256.0f);

            if (event != null) {
                surfaceView.setMaterial(baseFoilMaterial, foil, x, y);
            } else {
                surfaceView.setMaterial(baseFoilMaterial, foil);
            }
        });
    }

    /**
     * Handles two actions: the update manager's badge change, which ends a pending wait for news,
     * and the in-app notification, which opens a dialog directly.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UpdateManager.ACTION_INFO.equals(intent.getAction())) {
                // handle config update notification (includes news badge update too)
                String type = intent.getStringExtra(UpdateManager.EXTRA_TYPE);
                if (UpdateManager.TYPE_BADGE_CHANGED.equals(type)) {
                    // Acts only while a dialog waits for its news; other badge changes leave the
                    // screen untouched.
                    if (showNotificationDialog) {
                        String title = MainActivity.this.getIntent().
                                getStringExtra(EXTRA_NOTIFICATION_TITLE);
                        String message = MainActivity.this.getIntent().
                                getStringExtra(EXTRA_NOTIFICATION_MESSAGE);
                        long newsId = MainActivity.this.getIntent().
                                getLongExtra(EXTRA_NOTIFICATION_NEWS_ID, 0);
                        // needLoadNews is false here, so a news item that is still missing gives a
                        // plain dialog rather than another download.
                        showNotificationDialog(title, message, newsId, false);
                    }
                }
            } else if (ACTION_NOTIFICATION.equals(intent.getAction())) {
                // Sets the broadcast's result code, which the sender of an ordered broadcast can
                // read to learn that this screen showed the notification.
                setResultCode(Activity.RESULT_OK);
                String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
                String message = intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE);
                // Unlike handleIntent, the id is read only as a long, defaulting to 0 when absent.
                long newsId = intent.getLongExtra(EXTRA_NOTIFICATION_NEWS_ID, 0);
                showNotificationDialog(title, message, newsId, true);
            }
        }
    }

    /**
     * On the phone layout it adjusts the calculator button in place; otherwise it rebuilds the
     * action bar menu, whose prepare step applies the same condition.
     */
    private void refreshViewAccPro(){
        // show calculator visible if pro
        // or mail
        if (isPhone) {
            boolean showCalculator;
            ImageButton button_calculator = findViewById(R.id.button_calculator);
            if(isPro && Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator)) {
                showCalculator=true;
            } else {
                showCalculator =false;
            }
            button_calculator.setVisibility(showCalculator?View.VISIBLE:button_calculator.getVisibility());
            // The icon tells which action a tap will take, since the button always calls
            // startCalculatorActivity and that method picks calculator or mail by the same
            // condition.
            button_calculator.setImageResource(showCalculator?R.drawable.materials:R.drawable.mail);
        } else {
            invalidateOptionsMenu();
        }
    }

    private void startCalculatorActivity(){
        // Empty when the car has not loaded yet; the mail path still runs then, while the
        // calculator path does nothing.
        String carName = car != null ? String.format("%1$s %2$s", car.brandName, car.carSeries) : "";
        List<ColourCard> foils = surfaceView.getColourCardsOfModel();
        // Pro with the calculator item enabled opens the calculator when foils are on the model
        // and the car is loaded; every other user gets the foils by mail. An empty model shows a
        // toast on both paths.
        if( isPro && Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator)) {
            if(!foils.isEmpty()) {
                if (car != null) {
                    // Ids are copied in the order the surface returns them, e.g. foils with ids 12
                    // and 40 give {12, 40}.
                    long[] foilsIds = new long[foils.size()];
                    for (int i = 0; i< foils.size(); i++) {
                        foilsIds[i] = foils.get(i).id;
                    }
                    // Fall back to a default length when the car has none
                    int modelSize = car.length==0?4658:car.length;

                    // Size and surface are both derived by the surface view from the same model
                    // length, passed with the car name and foil ids.
                    startActivity(MaterialsCalculatorActivity.create(
                            this,
                            carName,
                            surfaceView.getModelSize(modelSize),
                            surfaceView.getModelSurface(modelSize),
                            foilsIds));
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.emptyMaterialOnCarHUD), Toast.LENGTH_LONG).show();
            }
        } else {
            if(!foils.isEmpty()) {
                new FoilEmailSender(this).sendMail(carName, foils);
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.emptyMaterialOnCarHUD), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refreshes the pro flag from the stored account on the server,
     * falling back to In-app Billing
     */
    private void checkUserDataPremium() {

        // The server is asked only while the stored premium date lies in the future; otherwise
        // billing alone decides.
        AccountData accountData=App.get(this).getPrefs().getAccountData();

        if (accountData!=null && accountData.premiumAccountUntil > System.currentTimeMillis()) {
        // Request for verify if have pro account.
        AccountsGetRequest req = new AccountsGetRequest(null, App.get(this).getAppSettings());
        req.setLoginAndPassword(accountData.login, accountData.password);
        new Api().sendAsync(req, new Api.ListenerAdapter() {
            @Override
            public void onApiProgress(float progress) {

            }

            @Override
            public void onApiResponse(Response response) {
                // Any nonzero error code drops to the billing check, leaving the saved account
                // data untouched.
                if (response.errorCode != 0) {
                    // Check in App Billing
                    initIab();
                    return;
                } // On success process returned data
                App app = App.get(MainActivity.this);

                // Save new received data
                AccountData serverAccountData = ((AccountsResponse) response.data).accountData;
                // The stored password is put onto the server's data before saving, so the saved
                // session keeps the credentials used for this request.
                serverAccountData.password = accountData.password;
                app.getSessionManager().save(serverAccountData, true);

                // Flag pro user
                Prefs prefs = app.getPrefs();
                // A stored pro flag stays true; a false flag turns true when the server's premium
                // date is now or later, and otherwise the billing check starts while false is
                // written meanwhile.
                boolean isUserPro = prefs.getPro();
                if (!isUserPro && serverAccountData.premiumAccountUntil >= System.currentTimeMillis()) {
                    isUserPro = true;
                } else if (!isUserPro) {
                    // check for a subscription through App Billing
                    initIab();
                }
                prefs.setIsPro(isUserPro);
                // Both the phone button and the menu are refreshed, since this callback may arrive
                // after onResume already drew them.
                refreshViewAccPro();
                invalidateOptionsMenu();
            }
        });

        } else {
            // Check in App Billing
            initIab();
        }
    }

    /**
     * init Components of In-app Billing
     */
    private void initIab() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup is asynchronous; only a successful setup goes on to query the inventory, and a
        // failed one just logs and leaves the pro flag as it is.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                LOG.warning("Problem setting up In-app Billing: " + result);
            } else {
                // Hooray, IAB is fully set up!
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Check In-app Billing
     * If had subscription to Pro set pro in Preferences
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = (result, inventory) -> {

        // A failed query returns early, leaving the stored pro flag unchanged.
        if (result.isFailure()) {
            return;
        }

        // does the user have the yearly subscription?
        Purchase yearSubscribe = inventory.getPurchase("com.meldenex.carwrapper.pro.year");
        // does the user have the monthly subscription?
        Purchase monthSubscribe = inventory.getPurchase("com.meldenex.carwrapper.pro.month");

        LOG.fine("Is PREMIUM :" + yearSubscribe);
        LOG.fine("Is PREMIUM :" + monthSubscribe);

        // Pro when either subscription exists with purchase state 0, e.g. no yearly and a monthly
        // one in state 0 gives true; otherwise pro is cleared, even if set before.
        if ((yearSubscribe != null && yearSubscribe.getPurchaseState() == 0)
                || (monthSubscribe != null && monthSubscribe.getPurchaseState() == 0)) {
            setPro(true);
        } else {
            setPro(false);
        }
        // The UI is refreshed after the flag is stored, so the button and menu match the billing
        // result.
        refreshViewAccPro();
        invalidateOptionsMenu();

    };

    /**
     * Keeps the field and the stored preference in step, so onResume, which rereads the
     * preference, sees the same value.
     */
    private void setPro(boolean isPro) {
        this.isPro = isPro;
        App.get(this).getPrefs().setIsPro(isPro);
    }

    /**
     * Tells single from double taps. A tap at 0 ms schedules the single click for 300 ms; a second
     * tap at 200 ms cancels it and fires the double click, while a second tap at 350 ms comes
     * after the single click already ran and schedules a new one.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;
        /**
         * Last tapped view, read when the delayed single click fires.
         */
        private View view;
        private long lastClickTime = 0;
        /**
         * Created along with the adapter in onCreate, so the delayed single click is posted to the
         * UI thread's looper.
         */
        private Handler handler = new Handler();
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DoubleClickListener.this.onSingleClick(view);
            }
        };

        private void runTimer()
        {
            // Removes any earlier pending single click first, so at most one is ever scheduled.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, DOUBLE_CLICK_TIME_DELTA);
        }

        @Override
        public void onClick(View v) {
            this.view=v;
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                handler.removeCallbacks(runnable);
                // Reset to 0, so a third quick tap starts a new single click rather than counting
                // as another double.
                lastClickTime=0;
                onDoubleClick(v);
            } else {
                runTimer();
                lastClickTime = clickTime;
            }
        }

        public abstract void onDoubleClick(View v);
        public abstract void onSingleClick(View v);
    }
}
