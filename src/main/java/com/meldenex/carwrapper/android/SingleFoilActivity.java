/*
 * Shows the colour cards of one selector on a foil surface view, with an overlay of labels for the
 * current card. onCreate requires a selector id in the intent, reads an optional card id, wires
 * the views, hides the labels behind a progress bar and starts a loader. In the background the
 * loader reads that selector's cards from the dao, optionally narrowed to searched ids.
 * onLoadFinished picks the start index, fills the labels, arms a 5-second auto-hide and hands the
 * list to the surface. The surface then reports selections and taps, which refresh or toggle the
 * overlay and cancel the auto-hide for the rest of the activity's life.
 */
package com.meldenex.carwrapper.android;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.gl.SingleFoilSurfaceView;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.model.ColourCard;

import java.util.ArrayList;
import java.util.List;

public class SingleFoilActivity extends AppCompatActivity implements FoilInterface, LoaderManager.LoaderCallbacks<List<ColourCard>> {

    /**
     * Required long extra: onCreate throws IllegalArgumentException without it, and its value
     * picks which cards the dao returns.
     */
    public static final String SELECTOR_ID = "selectorId";
    /**
     * Optional long extra holding a card id, not an index, whatever the key's text says; absent or
     * 0 leaves the first card selected.
     */
    public static final String SELECTED_FOIL_ID = "selectedFoilIndex";
    /**
     * Optional string-list extra of card ids; when present, only cards whose decimal id appears in
     * it are shown.
     */
    public static final String SELECTOR_SEARCHED_FOILS = "selectorSearchedFoils";

    /**
     * Replaced by the loader's result in onLoadFinished and read by foilWasSet to fill the labels
     * for a reported position.
     */
    private List<ColourCard> foils = new ArrayList<>();
    private LinearLayout showcaseLayout;
    private SingleFoilSurfaceView surfaceView;
    private RelativeLayout warningLayout;
    private RelativeLayout infoLayout;
    private TextView topTextView;
    private TextView bottomTextView;
    private TextView middleTextView;
    private ImageView warningImageView;
    private TextView warningTextView;
    private TextView brandTextView;
    private TextView seriesTextView;
    private View bigDivider;
    private View littleDivider;
    private ProgressBar progressBar;

    /**
     * Current overlay state, set by changeViewsState and flipped on each tap.
     */
    private boolean viewsHidden = false;
    /**
     * Posts the delayed auto-hide; stopTimer sets it to null, after which startTimer does nothing.
     */
    private Handler handler;
    /**
     * 0 means no card was requested, so a card whose id is 0 can never be preselected.
     */
    private long selectedFoilId = 0;
    private long selectorId = 0;
    /**
     * Start position in foils, passed to the surface and used for the first label fill; stays 0
     * when no requested id matches.
     */
    private int selectedFoilIndex = 0;
    // Transparent, which no font colour is: -1 would be white, and white text never be set
    private int lastColor = Color.TRANSPARENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!this.getIntent().hasExtra(SELECTOR_ID)) {
            throw new IllegalArgumentException("Missing parameter SELECTOR_ID for SingleFoilActivity");
        }

        this.selectorId = this.getIntent().getLongExtra(SELECTOR_ID, 0);
        this.selectedFoilId = this.getIntent().getLongExtra(SELECTED_FOIL_ID, 0);

        this.setContentView(R.layout.activity_single_foil);

        // Setup toolbar
        Toolbar toolbar = this.findViewById(R.id.toolBar);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed; the up
        // arrow leads to onSupportNavigateUp, which finishes the activity.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Turn screen always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get app
        App app = App.get(this);

        // Main surface view
        this.surfaceView = this.findViewById(R.id.foilSurfaceView);

        // Shader and texture caches
        this.surfaceView.setShaderCache(app.getShaderCache(this.surfaceView.getGLCacheId()));
        this.surfaceView.setTextureCache(app.getTextureCache(this.surfaceView.getGLCacheId()));

        // Setup surface view
        this.surfaceView.init(this, app.getAppSettings());

        this.showcaseLayout = findViewById(R.id.showcaseLayout);
        this.topTextView = findViewById(R.id.topTextView);
        this.bottomTextView = findViewById(R.id.bottomTextView);
        this.middleTextView = findViewById(R.id.middleTextView);
        this.warningImageView = findViewById(R.id.warningImageView);
        this.warningTextView = findViewById(R.id.warningTextView);
        this.brandTextView = findViewById(R.id.brandTextView);
        this.seriesTextView = findViewById(R.id.seriesTextView);
        this.bigDivider = findViewById(R.id.bigDivider);
        this.littleDivider = findViewById(R.id.littleDivider);
        this.warningLayout = findViewById(R.id.warningLayout);
        this.infoLayout = findViewById(R.id.infoLayout);
        this.progressBar = this.findViewById(R.id.progress_bar);

        // Created on the UI thread, so the auto-hide it posts runs there and may touch views
        // directly.
        this.handler = new Handler();

        // Hide all labels
        this.setVisibilityOfViews(View.INVISIBLE);

        // Setup processing animation
        this.progressBar.setVisibility(View.VISIBLE);

        // Start loading foils
        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensors stop before the view pauses, and onResume starts them only after the view
        // resumes, so sensor input stays within the view's running period.
        this.surfaceView.stopSensors();
        this.surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.surfaceView.onResume();
        this.surfaceView.startSensors();
    }

    @Override
    public Loader<List<ColourCard>> onCreateLoader(int id, Bundle args) {
        // loadInBackground runs off the UI thread, so the dao query in getFoilList does not block
        // the screen; the search extra is read there from the activity's intent.
        return new DaoLoader<List<ColourCard>>(this) {
            @Override
            public List<ColourCard> loadInBackground() {

                if (SingleFoilActivity.this.getIntent().hasExtra(SELECTOR_SEARCHED_FOILS)) {
                    ArrayList<String> searchedFoilIds = SingleFoilActivity.this.getIntent().getStringArrayListExtra(SELECTOR_SEARCHED_FOILS);
                    return SingleFoilActivity.this.getFoilList(searchedFoilIds);
                } else {
                    return SingleFoilActivity.this.getFoilList(null);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<ColourCard>> loader, List<ColourCard> data) {
        this.foils = data;
        // A null or empty result leaves the labels hidden and the progress bar spinning, and no
        // timer is armed.
        if (this.foils != null && !this.foils.isEmpty()) {
            if (this.selectedFoilId != 0) {
                // Runs only when a card id was requested; an id not in the list falls back to
                // index 0.
                this.computeSelectedIndex();
            }
            this.setFoilInfo(this.selectedFoilIndex, this.foils);
            // Hides the overlay after 5 seconds unless a selection or tap stops the timer first;
            // does nothing if the timer was already stopped.
            this.startTimer();

            // The list goes to the surface through its event queue, and the progress bar is hidden
            // on the UI thread only after setFoils returns, so it stays until the surface holds
            // the cards.
            this.surfaceView.queueEvent(() -> {
                SingleFoilActivity.this.surfaceView.setFoils(data, SingleFoilActivity.this.selectedFoilIndex, SingleFoilActivity.this);
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            });

            // Show all labels
            this.setVisibilityOfViews(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ColourCard>> loader) {
    }

    private void setVisibilityOfViews(int visibility) {
        this.showcaseLayout.setVisibility(visibility);
        this.warningLayout.setVisibility(visibility);
        this.infoLayout.setVisibility(visibility);
    }

    /**
     * Called from loadInBackground. Without a search list, the dao list is returned as is. With
     * one, the dao order is kept: for ids 12, 13, 40 and search list ["40", "12"], the result is
     * card 12, then card 40. An empty search list gives an empty result, which onLoadFinished
     * treats as nothing to show.
     */
    private List<ColourCard> getFoilList(ArrayList<String> searchedFoilIds) {
        List<ColourCard> fullFoilList = App.get(this.getBaseContext())
                .getDao()
                .getFoilDao()
                .getFoilForSelectorId(this.selectorId);

        if (searchedFoilIds == null) return fullFoilList;

        List<ColourCard> searchedFoilList = new ArrayList<>();

        for (ColourCard card : fullFoilList) {
            if (searchedFoilIds.contains(String.format("%s", card.id))) {
                searchedFoilList.add(card);
            }
        }

        return searchedFoilList;
    }

    private void computeSelectedIndex() {
        this.selectedFoilIndex = this.getPositionById(this.foils);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * Fills the labels for the card at position and tints them in its font colour; a position
     * outside the list, such as -1 or size, hides the overlay instead of failing.
     */
    private void setFoilInfo(int position, List<ColourCard> data) {
        if (position < data.size() && position >= 0) {
            ColourCard card = data.get(position);
            // The warning block is visible only for metalized material.
            this.warningLayout.setVisibility(card.materialType == MaterialType.Metalized ? View.VISIBLE : View.INVISIBLE);
            // With a custom row order, each row's text comes from getTittleByRow; otherwise the
            // rows are title, code and RAL code, top to bottom.
            this.topTextView.setText(card.foilCardCustomRowsOrder != null ?
                    this.getTittleByRow(card, 0) : card.title);
            this.middleTextView.setText(card.foilCardCustomRowsOrder != null ?
                    this.getTittleByRow(card, 1) : card.code);
            this.bottomTextView.setText(card.foilCardCustomRowsOrder != null ?
                    this.getTittleByRow(card, 2) : card.ralCode);
            this.brandTextView.setText(card.brandName);
            this.seriesTextView.setText(card.seriesName);
            int color = card.getFontColor();
            // Colours are applied only when they change, so paging through cards with one font
            // colour skips the seven view updates.
            if (this.lastColor != color) {
                this.topTextView.setTextColor(color);
                this.middleTextView.setTextColor(color);
                this.bottomTextView.setTextColor(color);
                this.warningTextView.setTextColor(color);
                // MULTIPLY tints the warning icon toward the font colour and keeps its transparent
                // areas transparent.
                this.warningImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                this.bigDivider.setBackgroundColor(color);
                this.littleDivider.setBackgroundColor(color);
                this.lastColor = color;
            }
        } else {
            changeViewsState(true);
        }
    }

    /**
     * Linear scan returning the first index whose card id equals selectedFoilId, skipping null
     * entries; with no match it returns 0, the first card.
     */
    private int getPositionById(List<ColourCard> data) {
        for (int i = 0; i < data.size(); i++) {
            ColourCard card = data.get(i);
            if (card != null && card.id == this.selectedFoilId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps the custom-order entry for row 0, 1 or 2 to a field: 0 is title, 1 is code, 2 is RAL
     * code. If row 0's entry is 2, the top label shows the RAL code; a null entry or any other
     * number falls back to the title.
     */
    private String getTittleByRow(ColourCard card, int row) {
        Integer value = card.foilCardCustomRowsOrder.get(row);
        if (value != null) {
            switch (value) {
                case 0: {
                    return card.title;
                }
                case 1: {
                    return card.code;
                }
                case 2: {
                    return card.ralCode;
                }
            }
        }
        return card.title;
    }

    @Override
    public void foilWasSet(int position) {
        // The surface reports from its GL thread too, and only the UI thread may touch the views.
        // Any selection cancels the pending auto-hide for good.
        this.runOnUiThread(() -> {
            this.stopTimer();
            this.setFoilInfo(position, this.foils);
        });
    }

    @Override
    public void foilWasTapped() {
        // Stopping first means a tap also cancels the auto-hide permanently.
        this.stopTimer();
        // Toggles from the stored state, so the first tap after the auto-hide brings the overlay
        // back.
        this.changeViewsState(!this.viewsHidden);
    }

    /**
     * Sets the flag, fades the info and warning blocks over 500 ms and slides the showcase down by
     * its own height, or back to 0 when showing. The fades always start from the opposite end (1
     * to 0 or 0 to 1), so a repeat call in the same state makes them jump and fade again.
     */
    private void changeViewsState(boolean hide) {
        this.viewsHidden = hide;

        ObjectAnimator infoAlphaAnimation = ObjectAnimator.ofFloat(this.infoLayout, "alpha", hide ? 1f : 0f, hide ? 0f : 1f);
        infoAlphaAnimation.setDuration(500);
        infoAlphaAnimation.start();

        ObjectAnimator warningAlphaAnimation = ObjectAnimator.ofFloat(this.warningLayout, "alpha", hide ? 1f : 0f, hide ? 0f : 1f);
        warningAlphaAnimation.setDuration(500);
        warningAlphaAnimation.start();

        // The animator returned by animate() starts on its own, so no start call is needed.
        this.showcaseLayout.animate().translationY(hide ?
                this.showcaseLayout.getHeight() : 0).setDuration(500);
    }

    @Override
    public void foilLongPressed(int position) {
    }

    /**
     * Posts a one-shot hide 5000 ms ahead.
     */
    private void startTimer() {
        if (this.handler == null) return;

        Runnable runnable = () -> SingleFoilActivity.this.changeViewsState(true);
        handler.postDelayed(runnable, 5000);
    }

    private void stopTimer() {
        if (this.handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the hide runnable.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }
}
