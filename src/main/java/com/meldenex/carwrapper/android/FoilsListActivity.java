/*
 * Shows the foils of one swatch as a two-column grid of pictures, with a side panel that collects
 * foils and a custom scroller kept in step with the list. onCreate wires the views and listeners,
 * then starts a loader; onLoadFinished fills the adapter and colour strip and sets loaded, after
 * which a one-shot layout listener measures row heights for the scroll mapping. Scrolling runs
 * both ways through touchListView: list touches let ListViewScrollListener push a fraction to the
 * scroller, and scroller touches let its callback position the list. The search box filters the
 * adapter, which redraws the strip and remeasures.
 */
package com.meldenex.carwrapper.android;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.ImageCache;
import com.meldenex.common.views.FoilsPanel;
import com.meldenex.common.views.FoilsScrollerCustomView;
import com.meldenex.common.views.FoilsView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class FoilsListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<ColourCard>> {

    /**
     * Intent extras the caller must supply: the swatch id read by the loader and the swatch name
     * shown as HTML in the list header.
     */
    public static final String KEY_SWATCH_ID = "com.meldenex.carwrapper.android.KEY_SWATCH_ID";
    public static final String KEY_SWATCH_NAME = "com.meldenex.carwrapper.android.KEY_SWATCH_NAME";

    private final static Logger LOG = Logger.getLogger(FoilsListActivity.class.getName());

    /**
     * Bitmap cache keyed by the foil id as decimal text; the adapter checks it before starting a
     * background load and fills it when a load finishes.
     */
    private ImageCache cache;
    private Bundle mainBundle;
    private ProgressBar progressBar;
    private FoilsView materialsView;

    private FoilsPanel foilsPanel;

    private FoilsScrollerCustomView foilsScrollerCustomView;
    private ListView listView;
    private ListViewScrollListener listViewScrollListener;

    /**
     * Set once the loader delivers data; the global layout listener waits for it before measuring,
     * since until then the list holds only the header.
     */
    private boolean loaded;
    /**
     * Written on the loader's background thread and read by FoilOnClickListener to pass the
     * selector id on.
     */
    private long swatchId;
    private ColorListAdapter adapter;

    /**
     * True while the user drives the list, false while they drive the custom scroller; it decides
     * which side follows the other, so the two scroll listeners do not feed each other back.
     */
    private boolean touchListView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cache = new ImageCache(this);

        mainBundle = getIntent().getExtras();

        setContentView(R.layout.activity_foils_list);
        setSupportActionBar(findViewById(R.id.toolBar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ViewGroup rootView = findViewById(android.R.id.content);
        // Any drop on the content view ends a drag started by a long press on a foil, so the
        // panel's menu buttons are reset; returning true keeps this view receiving drag events.
        rootView.getChildAt(0).setOnDragListener((v, event) -> {

            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    foilsPanel.refreshMenuButtons(null, false);
                default:
                    break;
            }
            return true;
        });

        listView = findViewById(R.id.list_view);

        materialsView = findViewById(R.id.materials_view);

        foilsPanel = findViewById(R.id.foils_panel);
        foilsPanel.setAppSettings(App.get(this).getAppSettings());
        // A tap on a foil held in the side panel uses the selector id stored with that panel
        // entry, not this screen's swatchId.
        foilsPanel.setOnFoilClickListener((foilId, index) -> {
            Intent goToSingleFoilActivity = new Intent(this, SingleFoilActivity.class);
            goToSingleFoilActivity.putExtra(SingleFoilActivity.SELECTOR_ID, foilsPanel.selectedFoils.get(index).selectorId);
            goToSingleFoilActivity.putExtra(SingleFoilActivity.SELECTED_FOIL_ID, foilId);
            goToSingleFoilActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToSingleFoilActivity);
        });
        foilsPanel.init(R.layout.side_menu_layout);

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        adapter = new ColorListAdapter(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.item_foils_grid_header, null);

        foilsScrollerCustomView = findViewById(R.id.foils_scroller_custom_view);
        foilsScrollerCustomView.setVisibility(View.INVISIBLE);

        TextView textView = header.findViewById(R.id.text_view);
        // The swatch name is rendered as HTML, so markup in it shows as formatting.
        textView.setText(Html.fromHtml(mainBundle.getString(KEY_SWATCH_NAME)));

        // The header takes list position 0, so adapter row i sits at list position i + 1; the
        // scroll arithmetic below relies on this.
        listView.addHeaderView(header);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        listViewScrollListener = new ListViewScrollListener(listView, foilsScrollerCustomView);
        listView.setOnScrollListener(listViewScrollListener);

        // Returning false lets the list handle the touch normally; the flag only records who is
        // driving.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListView = true;
                return false;
            }
        });

        // Touching the scroller hands control to it and halts any fling still moving the list, so
        // the list stops reporting positions back.
        foilsScrollerCustomView.addOnTouchListener(new FoilsScrollerCustomView.OnTouchListener() {
            @Override
            public void onTouch() {
                touchListView = false;
                stopScroll(listView);
            }
        });

        foilsScrollerCustomView.addOnScrollListener(new FoilsScrollerCustomView.OnScrollListener() {
            private int prevScrollId;
            private int prevScrollPosition;

            @Override
            public void onScroll() {
                // Turns the scroller's fraction into a pixel offset, then into a list position and
                // an offset inside it. With headerHeight 200, itemHeight 300 and y = 950: 950 -
                // 200 = 750, id = 1 + 750 / 300 = 3, pos = 750 % 300 = 150, so position 3 is
                // placed 150 pixels above the list top.
                if (!touchListView) {
                    int y = Math.round(foilsScrollerCustomView.getRelativeScrollViewPosition() * listViewScrollListener.totalHeight);

                    int id = 0;
                    int pos = 0;

                    if (y > listViewScrollListener.headerHeight) {
                        y = y - listViewScrollListener.headerHeight;
                        id = 1 + y / listViewScrollListener.itemHeight;
                        pos = y % listViewScrollListener.itemHeight;
                    } else {
                        pos = y;
                    }

                    // Moves the list only when the target changes, so the same spot is not set
                    // again on every scroller callback.
                    if (prevScrollId != id || prevScrollPosition != pos) {
                        prevScrollId = id;
                        prevScrollPosition = pos;

                        listView.setSelectionFromTop(id, -pos);
                    }
                }
            }
        });

        // Runs after each layout until data has loaded, then removes itself, so measuring happens
        // once with real rows on screen.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (loaded) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    listViewScrollListener.init();

                    // Number of rows that fit below the header, e.g. a 1400 px list with a 200 px
                    // header and 300 px rows gives 4.0.
                    float frameSize = (float) (listView.getHeight() - listViewScrollListener.headerHeight) / listViewScrollListener.itemHeight;

                    foilsScrollerCustomView.setFrameSize(frameSize);
                }
            }
        });

        // Loader id 0 with no arguments; onCreateLoader reads the swatch id from the intent extras
        // instead.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel reloads its foils on every resume, including the first one after onCreate.
        foilsPanel.refreshFoils();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picture loader's threads end once the loads already queued are done.
        adapter.LOADER_EXECUTOR.shutdown();
    }

    /**
     * Stops a running fling by reaching into AbsListView's private fling runnable and calling its
     * endFling; if the field or method cannot be found or invoked, the exception is ignored and
     * the list keeps moving.
     */
    private void stopScroll(AbsListView listView) {
        try {
            final Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable = field.get(listView); // get the 'Runnable'
            if (flingRunnable != null) {
                // Get the private method 'endFling()' from the private class 'FlingRunnable' inside AbsListView.
                final Method method = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                method.setAccessible(true);
                method.invoke(flingRunnable);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_foils_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Every text change goes to the adapter filter, so the grid narrows as the user types;
        // submit returns false and leaves the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.setSearchText(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public Loader<List<ColourCard>> onCreateLoader(int i, Bundle bundle) {
        // The background work reads the swatch id and asks the foil DAO for that selector's cards;
        // the result reaches onLoadFinished on the main thread.
        return new DaoLoader<List<ColourCard>>(this) {
            @Override
            public List<ColourCard> loadInBackground() {
                // Asynch load action...
                swatchId = mainBundle.getLong(KEY_SWATCH_ID);
                return App.get(getContext()).getDao().getFoilDao().getFoilForSelectorId(swatchId);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<ColourCard>> loader, List<ColourCard> data) {
        // Fills the adapter, sends each foil's colour in list order to the colour strip, shows the
        // scroller, and sets loaded so the pending layout listener can measure.
        adapter.setData(data);

        ArrayList<Integer> colors = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            colors.add(data.get(i).getColor());
        }

        foilsScrollerCustomView.setVisibility(View.VISIBLE);
        materialsView.setColors(colors);

        loaded = true;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<ColourCard>> loader) {

    }

    /**
     * Opens one grid foil, passing the ids of the foils left visible by the current search.
     */
    public class FoilOnClickListener implements View.OnClickListener {
        private final long foilId;

        public FoilOnClickListener(long foilId) {
            this.foilId = foilId;
        }

        @Override
        public void onClick(View view) {
            Intent goToSingleFoilActivity = new Intent(FoilsListActivity.this, SingleFoilActivity.class);
            goToSingleFoilActivity.putExtra(SingleFoilActivity.SELECTOR_ID, swatchId);
            goToSingleFoilActivity.putExtra(SingleFoilActivity.SELECTED_FOIL_ID, foilId);
            goToSingleFoilActivity.putStringArrayListExtra(SingleFoilActivity.SELECTOR_SEARCHED_FOILS, adapter.getVisibleFoils());
            startActivity(goToSingleFoilActivity);
        }
    }

    /**
     * A long press copies the foil onto the panel's drag button and starts a drag of that button;
     * only when the system accepts the drag does the panel record the foil and refresh its
     * buttons, and the content view's drop listener resets them afterwards.
     */
    public class FoilOnLongClickListener implements View.OnLongClickListener {

        private ColourCard foil;
        private FoilsPanel foilsPanel;

        public FoilOnLongClickListener(ColourCard foil, FoilsPanel foilsPanel) {
            this.foil = foil;
            this.foilsPanel = foilsPanel;
        }

        @Override
        public boolean onLongClick(View v) {

            ImageButton imageButton = foilsPanel.getButtonView();
            foilsPanel.setMaterialToMenuButton(foil, imageButton, 0);

            View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(imageButton);

            if (imageButton.startDrag(null, dragShadow, imageButton, 0)) {
                foilsPanel.selectedFoil = foil;
                foilsPanel.refreshMenuButtons(null, true);
            }

            return true;
        }
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Packs the foils two to a row: row i holds foils 2i and 2i + 1. foils is what is shown;
     * originalFoils is the full list from setData that each search starts from.
     */
    private class ColorListAdapter extends BaseAdapter implements Filterable {

        public class ViewHolder {
            ImageView[] imageViews = new ImageView[2];
            long[] ids = new long[2];
        }

        /**
         * Shared by all picture loads: 3 core threads, up to 5, a queue of 15; when full, the
         * oldest queued load is dropped so the most recently requested rows are kept.
         */
        public final ThreadPoolExecutor LOADER_EXECUTOR = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(15), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());

        private Activity context;
        private List<ColourCard> foils = new ArrayList<>();
        private List<ColourCard> originalFoils;

        public ColorListAdapter(Activity context) {
            this.context = context;
        }

        public void setData(List<ColourCard> data) {
            foils = data;
            originalFoils = data;
            notifyDataSetChanged();
        }

        /**
         * Ids as decimal strings, in display order, of the foils left after the last filter.
         */
        public ArrayList<String> getVisibleFoils() {
            ArrayList<String> visibleFoils = new ArrayList<>();

            for (ColourCard foil : foils) {
                visibleFoils.add(String.format("%s", foil.id));
            }

            return visibleFoils;
        }

        @Override
        public int getCount() {
            // Rounds up: 5 foils give 3 rows, the last holding one; 0 foils give 0 rows.
            return (int) Math.ceil(foils.size() / 2f);
        }

        @Override
        public Object getItem(int i) {
            // Every row but the last has two foils; the last has two only when the count is even,
            // so with 5 foils getItem(2) returns just the fifth.
            return i < getCount() - 1 ? new ColourCard[]{foils.get(i * 2), foils.get(i * 2 + 1)} : foils.size() % 2 == 0 ? new ColourCard[]{foils.get(i * 2), foils.get(i * 2 + 1)} : new ColourCard[]{foils.get(i * 2)};
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void setSearchText(String newText) {
            // Filtering runs on a worker thread and its result is published on the main thread.
            adapter.getFilter().filter(newText);
        }

        @Override
        public Filter getFilter() {

            return new Filter() {


                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    ArrayList<ColourCard> newList = new ArrayList<>();

                    // Each query searches the full list that setData last gave, rather than the
                    // previous result.
                    if (originalFoils == null) {
                        originalFoils = foils;
                    }

                    if (constraint != null) {
                        if (originalFoils != null && originalFoils.size() > 0) {
                            for (ColourCard colourCard : originalFoils) {
                                // A plain substring test of the lower-cased query against each
                                // card's search text; cards without search text never match, and
                                // an empty query matches every card that has one.
                                if (colourCard.search != null && colourCard.search.contains(constraint.toString().toLowerCase())) {
                                    newList.add(colourCard);
                                }
                            }
                        }
                        filterResults.values = newList;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                    // Replaces the shown list, redraws the colour strip for the matches and
                    // remeasures the scroll range before the list is told to redraw.
                    foils = (ArrayList<ColourCard>) results.values;

                    ArrayList<Integer> colors = new ArrayList<>();

                    for (int i = 0; i < foils.size(); i++) {
                        colors.add(foils.get(i).getColor());
                    }

                    materialsView.setColors(colors);
                    listViewScrollListener.init();

                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled row views keep their ViewHolder in the tag; listeners are set again each
            // time because a recycled view may show different foils.
            final ViewHolder holder;

            final ColourCard[] foils = (ColourCard[]) getItem(i);

            if (view == null) {
                view = context.getLayoutInflater().inflate(R.layout.item_foils_grid, null);

                holder = new ViewHolder();
                holder.imageViews[0] = view.findViewById(R.id.image_view_1);
                holder.imageViews[1] = view.findViewById(R.id.image_view_2);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // j is the left column; the right column is j + 1.
            int j = 0;

            setImage(holder, j, foils[j]);
            holder.imageViews[j].setOnLongClickListener(new FoilOnLongClickListener(foils[j], foilsPanel));
            holder.imageViews[j].setOnClickListener(new FoilOnClickListener(foils[j].id));

            if (foils.length == 2) {
                setImage(holder, j + 1, foils[j + 1]);
                holder.imageViews[j + 1].setOnLongClickListener(new FoilOnLongClickListener(foils[j + 1], foilsPanel));
                holder.imageViews[j + 1].setOnClickListener(new FoilOnClickListener(foils[j + 1].id));
            } else {
                // A one-foil last row clears the right picture and sets its id to -1, so a load
                // still running for the foil it showed before fails its test and does not draw
                // there.
                holder.imageViews[j + 1].setImageDrawable(null);
                holder.ids[j + 1] = -1;
            }

            return view;
        }

        /**
         * Records which foil the slot shows before anything else, so the task's test can tell
         * whether the slot was recycled by the time the load ends; a cache hit is drawn at once, a
         * miss blanks the slot and queues a load.
         */
        private void setImage(final ViewHolder holder, final int index, final ColourCard foil) {
            holder.ids[index] = foil.id;

            final Bitmap bitmap = cache.getBitmap(Long.toString(foil.id));

            if (bitmap == null) {
                holder.imageViews[index].setImageDrawable(null);
                new BitmapAsyncTask(holder.imageViews[index], foil) {
                    @Override
                    protected boolean test() {
                        return holder.ids[index] == foil.id;
                    }
                }.executeOnExecutor(LOADER_EXECUTOR);
            } else {
                setBitmap(holder.imageViews[index], bitmap);
            }
        }

        private void setBitmap(ImageView imageView, Bitmap bitmap) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Repeats the bitmap horizontally when the view is wider than the picture.
            drawable.setTileModeX(Shader.TileMode.REPEAT);
            imageView.setImageDrawable(drawable);
        }

        /**
         * Loads one foil's picture off the main thread; the result is cached even if the slot has
         * moved on, but drawn only when test() says the slot still shows this foil.
         */
        private abstract class BitmapAsyncTask extends AsyncTask<Void, Void, Bitmap> {
            protected final ImageView imageView;
            protected final ColourCard foil;

            public BitmapAsyncTask(ImageView imageView, ColourCard foil) {
                super();
                this.imageView = imageView;
                this.foil = foil;
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return this.foil.getBitmap(context);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    cache.putBitmap(Long.toString(foil.id), bitmap);

                    if (test())
                        setBitmap(imageView, bitmap);
                }
            }

            protected abstract boolean test();
        }
    }

    /**
     * Maps between list position and a fraction for the scroller; headerHeight, itemHeight and
     * totalHeight are set by init and also read by the scroller callback in onCreate, with
     * totalHeight the scrollable distance.
     */
    private class ListViewScrollListener implements AbsListView.OnScrollListener {
        private int headerHeight;
        private int itemHeight;
        private int totalHeight;
        private ListView listView;
        private FoilsScrollerCustomView scrollView;

        public ListViewScrollListener(ListView listView, FoilsScrollerCustomView scrollView) {
            this.listView = listView;
            this.scrollView = scrollView;
        }

        public void init() {
            // Measures child 0 as the header while the list is at its top, and child 1 as a row.
            // It is also called after filtering, when the list may be scrolled: the header keeps
            // the height measured before.
            if (listView.getFirstVisiblePosition() == 0) {
                headerHeight = listView.getChildAt(0).getMeasuredHeight();
            }

            itemHeight = 0;

            if (listView.getChildCount() > 1) {
                itemHeight = listView.getChildAt(1).getMeasuredHeight();
            }

            // The list's adapter here wraps the header, so its count includes it and count - 1 is
            // the row count. With header 200, 10 rows of 300 and a 1400 px list: 200 + 3000 - 1400
            // = 1800.
            totalHeight = headerHeight + (listView.getAdapter().getCount() - 1) * itemHeight - listView.getHeight();
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (listView.getChildCount() > 0 && touchListView) {
                float relative = -listView.getChildAt(0).getTop();

                if (firstVisibleItem > 0) {
                    relative += headerHeight;
                }

                if (firstVisibleItem > 1) {
                    relative += (firstVisibleItem - 1) * itemHeight;
                }

                relative = relative / totalHeight;

                scrollView.setRelativeScrollViewPosition(relative);
            }
        }
    }
}
