/*
 * Shows the details of one selector record, whose id comes from the launching intent under
 * KEY_SELECTED_MATERIAL_ID. onCreate finds the detail fragment and starts a loader that reads the
 * record from the DAO in the background. onLoadFinished hands it to the fragment and remembers its
 * id for the delete action. Deleting goes through the update manager, and the loader is restarted
 * only when something changed.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.MaterialDetailFragment;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.SelectorData;

public class MaterialDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<SelectorData> {

    public final static String KEY_SELECTED_MATERIAL_ID = "KEY_SELECTED_MATERIAL_ID";
    private MaterialDetailFragment fragment;
    /**
     * Stays 0 until the first load delivers a record; the delete action uses this value.
     */
    private long selectedSelectorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_material_detail);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        fragment = (MaterialDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_store, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The shared store menu is reused with search hidden. The selectors item is null-checked
        // because findItem returns null when the menu has no such item.
        searchMenuItem.setVisible(false);

        MenuItem selectorsMenuItem = menu.findItem(R.id.action_selectors);

        if (selectorsMenuItem != null) {
            selectorsMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Deletes the record shown by the last load; the return value tells whether anything
            // changed.
            boolean isSelectorsChanged = App.get(this).getUpdateManager().deleteSelectorData(selectedSelectorId);

            if (isSelectorsChanged) {
                // Reloading after a deletion may yield null, which onLoadFinished ignores, so the
                // fragment keeps its last content.
                getSupportLoaderManager().restartLoader(0, null, this);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<SelectorData> onCreateLoader(int id, Bundle args) {
        // The id is read when the loader is created and captured for the background load; the
        // intent must carry extras.
        final long swatchId = getIntent().getExtras().getLong(KEY_SELECTED_MATERIAL_ID);

        return new DaoLoader<SelectorData>(this) {
            @Override
            public SelectorData loadInBackground() {
                return App.get(MaterialDetailActivity.this).getDao().getSelectorDao().getSwatchForSwatchId(swatchId);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<SelectorData> loader, SelectorData data) {

        // A null result leaves both the fragment and the remembered id unchanged.
        if (fragment != null && data != null) {
            selectedSelectorId = data.id;
            fragment.fillMaterialDetail(data, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<SelectorData> loader) {
    }
}
