/*
 * Shows a list of material selectors in a menu fragment and, when the layout also has a detail
 * frame, a detail fragment beside it (two-pane mode). Without a detail frame, picking a selector
 * starts MaterialDetailActivity instead. The options menu deletes the selected selector (two-pane
 * only), switches between the user's own selectors and all of them through a stored preference,
 * and forwards search text to the menu fragment. onItemSelected records the selected id that the
 * delete action later reads, so a delete acts on the last selection made in two-pane mode.
 */
package com.meldenex.carwrapper.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.MaterialDetailFragment;
import com.meldenex.carwrapper.android.fragments.MaterialsMenuFragment;
import com.meldenex.common.model.SelectorData;

import java.util.logging.Logger;

public class MaterialsActivity extends AppCompatActivity
        implements MaterialsMenuFragment.OnSelectionListener {

    private static final Logger LOG = Logger.getLogger(MaterialsActivity.class.getName());

    /**
     * Set only in onCreateOptionsMenu, from the menu inflated there.
     */
    private MenuItem deleteItem;
    private ViewGroup menuLayout;
    private ViewGroup detailLayout;
    /**
     * Written only by onItemSelected in two-pane mode; until the first selection it holds the Java
     * default of 0.
     */
    private long selectedSelectorId;
    private MaterialsMenuFragment materialsMenuFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The layouts decide between single- and two-pane mode, also after a restore
        menuLayout = findViewById(R.id.frame_layout_menu);
        detailLayout = findViewById(R.id.frame_layout_detail);

        // After a restore the fragment manager re-adds the fragments by itself, so only the
        // reference is recovered, using the tag the menu fragment was committed with.
        if (savedInstanceState != null) {
            materialsMenuFragment = (MaterialsMenuFragment) getSupportFragmentManager().findFragmentByTag(
                    MaterialsMenuFragment.class.getName());
        } else {
            if (menuLayout != null) {
                // The first argument is true exactly when a detail frame exists, so the fragment
                // knows it is in two-pane mode; the second is the saved "my selectors" preference.
                materialsMenuFragment = MaterialsMenuFragment
                        .newInstance(detailLayout != null, App.get(this).getPrefs().showMySelectors());
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(menuLayout.getId(), materialsMenuFragment, MaterialsMenuFragment.class.getName());
                ft.commit();
            }

            if (detailLayout != null) {
                // The detail fragment starts empty and is filled by onItemSelected through its
                // tag.
                final MaterialDetailFragment materialDetailFragment = MaterialDetailFragment.newInstance();
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(detailLayout.getId(), materialDetailFragment, MaterialDetailFragment.class
                        .getName());
                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The list reloads only when deleteSelectorData reports success; restarting loader
                // 0 with the menu fragment as callbacks makes that fragment run its query again.
                if (App.get(this).getUpdateManager().deleteSelectorData(selectedSelectorId)) {
                    final MaterialsMenuFragment materialsMenuFragment = (MaterialsMenuFragment) getSupportFragmentManager()
                            .findFragmentByTag(MaterialsMenuFragment.class.getName());
                    getSupportLoaderManager().restartLoader(0, null, materialsMenuFragment);
                }
                return true;
            case R.id.action_selectors:
                // Flips the stored preference, then passes the new value to the list;
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which swaps the icon to
                // match.
                App.get(this).getPrefs().setShowMySelectors(!App.get(this).getPrefs().showMySelectors());
                materialsMenuFragment.setMySelectors(App.get(this).getPrefs().showMySelectors());
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so it returns to whatever screen opened this one.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_store, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        deleteItem = menu.findItem(R.id.action_delete);

        // In single-pane mode a selection opens another activity and selectedSelectorId is never
        // set here, so delete stays hidden.
        if (detailLayout == null) {
            deleteItem.setVisible(false);
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Each change of query text filters the list at once; the submit callback returns false,
        // which leaves the SearchView's own submit handling in place.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                materialsMenuFragment.setSearchText(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.action_selectors);
        if (menuItem != null) {
            // The icon reflects the current value of the preference, so it changes after each
            // toggle.
            menuItem.setIcon(App.get(this).getPrefs().showMySelectors() ? R.drawable.itemlist
                    : R.drawable.itemlistsaved);
        }
        return true;
    }

    @Override
    public void onItemSelected(final SelectorData selector) {
        // Single pane: the selector id goes to the detail activity as an extra. Two pane: the id
        // is stored for delete, and the existing detail fragment is filled in place if the
        // fragment manager finds it.
        if (detailLayout == null) {
            final Intent intent = new Intent(this, MaterialDetailActivity.class);
            intent.putExtra(MaterialDetailActivity.KEY_SELECTED_MATERIAL_ID, selector.id);
            startActivity(intent);
        } else {
            selectedSelectorId = selector.id;
            final MaterialDetailFragment materialDetailFragment = (MaterialDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(MaterialDetailFragment.class.getName());
            if (materialDetailFragment != null) {
                materialDetailFragment.fillMaterialDetail(selector, false);
            }
        }
    }
}
