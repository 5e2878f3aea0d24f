/*
 * Shows a car's dimensions in the user's preferred unit and, in a grid, the foils whose ids the
 * caller passed in. create builds the starting Intent; onCreate reads its extras, writes the size
 * text and starts a loader that looks up each foil id off the main thread. onLoadFinished puts the
 * result into a MaterialAdapter, and only after that can the mail action send the loaded foils.
 * The adapter draws each cell's bottom background and right border from the cell's row and column
 * in the grid.
 */
package com.meldenex.carwrapper.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.FoilEmailSender;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.SizeUnit;
import com.meldenex.carwrapper.android.utils.Units;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.Size3D;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MaterialsCalculatorActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<ColourCard>> {

    private static final Logger LOG = Logger.getLogger(MaterialsCalculatorActivity.class.getName());

    private static final int LOADER_FOILS = 0;

    /**
     * The extra keys are private, so callers go through create to fill them.
     */
    private static final String EXTRA_CAR_NAME = "com.meldenex.carwrapper.android.EXTRA_CAR_NAME";
    private static final String EXTRA_CAR_SIZE = "com.meldenex.carwrapper.android.EXTRA_CAR_SIZE";
    private static final String EXTRA_CAR_SURFACE = "com.meldenex.carwrapper.android.EXTRA_CAR_SURFACE";
    private static final String EXTRA_FOIL_IDS = "com.meldenex.carwrapper.android.EXTRA_FOIL_IDS";

    /**
     * The size and surface are treated as meters by onCreate, which always converts from
     * SizeUnit.METER.
     */
    public static Intent create(final Context context,
                                final String carName,
                                final Size3D carSize,
                                final double carSurface,
                                final long[] foilIds) {
        return new Intent(context, MaterialsCalculatorActivity.class)
                .putExtra(EXTRA_CAR_NAME, carName)
                .putExtra(EXTRA_CAR_SIZE, carSize)
                .putExtra(EXTRA_CAR_SURFACE, carSurface)
                .putExtra(EXTRA_FOIL_IDS, foilIds);
    }

    private boolean isPro;
    private String carName;
    private double carSurface;
    private Size3D carSize;
    private long[] foilIds;

    private GridView gridView;
    private MaterialAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isPro = App.get(this).getPrefs().getPro();

        carName = getIntent().getStringExtra(EXTRA_CAR_NAME);
        carSize = getIntent().getParcelableExtra(EXTRA_CAR_SIZE);
        // A missing surface extra reads as 0.
        carSurface = getIntent().getDoubleExtra(EXTRA_CAR_SURFACE, 0);
        foilIds = getIntent().getLongArrayExtra(EXTRA_FOIL_IDS);

        setContentView(R.layout.activity_materials_calculator);

        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        gridView = findViewById(R.id.grid_view);

        // initLoader reuses a loader that already exists under LOADER_FOILS, so a recreated
        // activity gets the earlier result instead of another round of lookups.
        getSupportLoaderManager().initLoader(LOADER_FOILS, null, this);

        final Units units = Prefs.get(this).getUnits();

        final SizeUnit fromUnit = SizeUnit.METER;
        // The Units preference picks between meters and feet; with meters the conversion leaves
        // the values as they are.
        final SizeUnit toUnit = units.getEither(SizeUnit.METER, SizeUnit.FOOT);

        final double carLength = toUnit.convert(carSize.getLength(), fromUnit);
        double carWidth = toUnit.convert(carSize.getWidth(), fromUnit);
        double carHeight = toUnit.convert(carSize.getHeight(), fromUnit);
        // The surface is an area, so it is converted with an extra argument of 2 instead of as a
        // length like the three dimensions.
        final double carArea = toUnit.convert(carSurface, fromUnit, 2);

        final TextView sizeTextView = findViewById(R.id.textView_carSize);
        // The format string receives length, width, height, area and the unit label, in that
        // order.
        sizeTextView
                .setText(getString(R.string.materialCalculatorSize, carLength, carWidth, carHeight, carArea, toUnit.getUnitString()));
    }

    @Override
    public Loader<List<ColourCard>> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case LOADER_FOILS:
                return new DaoLoader<List<ColourCard>>(this) {
                    @Override
                    public List<ColourCard> loadInBackground() {
                        // Ids are looked up one at a time, in the order given. Ids that return
                        // null are skipped, so the list can be shorter than foilIds; for example,
                        // 4 ids with one missing foil give 3 cells.
                        final List<ColourCard> result = new ArrayList<>();
                        for (int i = 0; i < foilIds.length; i++) {
                            final ColourCard foil = App.get(getContext()).getDao().getFoilDao()
                                    .getFoil(foilIds[i], true);
                            if (foil != null) {
                                result.add(foil);
                            }
                        }
                        return result;
                    }
                };
        }
        // Any id other than LOADER_FOILS gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<List<ColourCard>> loader, final List<ColourCard> data) {
        switch (loader.getId()) {
            case LOADER_FOILS:
                // The column count is read from the grid when the data arrives and stays fixed in
                // the adapter for its row and column calculations.
                adapter = new MaterialAdapter(gridView.getNumColumns(), data);
                gridView.setAdapter(adapter);
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<ColourCard>> loader) {
        switch (loader.getId()) {
            case LOADER_FOILS:
                // The adapter keeps its own reference to the list, so nothing is released here.
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_calculator, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mail:
                // The foils can be mailed once they have loaded.
                if (adapter != null) {
                    new FoilEmailSender(this).sendMail(carName, adapter.foils);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves the loaded foils to the grid. Each cell's background and right border depend on the
     * cell's row and column.
     */
    private static class MaterialAdapter extends BaseAdapter {

        private final List<ColourCard> foils;
        /**
         * Used as a divisor in getView, so it must be positive.
         */
        private final int columns;

        MaterialAdapter(final int columns, final List<ColourCard> foils) {
            this.foils = foils;
            this.columns = columns;
        }

        @Override
        public int getCount() {
            return foils.size();
        }

        @Override
        public Object getItem(final int position) {
            return foils.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return foils.get(position).id;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final View view;
            final ViewHolder holder;

            // A recycled view already carries its ViewHolder as a tag, so the child lookups happen
            // only once per inflated view.
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_material_calculator, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Only cells outside the last row get the background. Example: 7 foils in 3 columns
            // means the last row index is (7-1)/3 = 2; position 4 is in row 4/3 = 1 and gets it,
            // while position 6 is in row 2 and gets none.
            if (position / columns < (getCount() - 1) / columns) {
                view.setBackgroundResource(R.drawable.background_material_calculator_item);
            } else {
                view.setBackground(null);
            }

            // The right border shows only when the cell is not in the rightmost column and is not
            // the last item. With 3 columns and 7 items, position 4 (4%3 = 1) shows it, while
            // positions 2 and 5 (column 2) and position 6 (the last) hide it. INVISIBLE keeps the
            // space that the border takes up.
            if ((position % columns < columns - 1) && (position < getCount() - 1)) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.INVISIBLE);
            }

            holder.bind((ColourCard) getItem(position));

            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Item ids are the foils' own ids from getItemId.
            return true;
        }

        /**
         * Caches the child views of one grid cell so binding skips repeated findViewById calls.
         */
        private static class ViewHolder {

            private final TextView selectorNameTextView;
            private final TextView foilNameTextView;
            private final TextView foilDetailTextView;
            private final View border;
            private final ImageView imageView;

            ViewHolder(final View view) {
                selectorNameTextView = view.findViewById(R.id.text_view_selector_name);
                foilNameTextView = view.findViewById(R.id.text_view_foil_name);
                foilDetailTextView = view.findViewById(R.id.text_view_foil_detail);
                border = view.findViewById(R.id.right_border);
                imageView = view.findViewById(R.id.image_view_foil);
            }

            /**
             * Fills the image, brand name, foil name and code from one foil.
             */
            void bind(final ColourCard foil) {
                imageView.setImageBitmap(foil.image);
                selectorNameTextView.setText(foil.brandName);
                foilNameTextView.setText(foil.name);
                foilDetailTextView.setText(foil.code);
            }
        }
    }
}
