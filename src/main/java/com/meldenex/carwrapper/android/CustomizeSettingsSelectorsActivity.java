/*
 * Reads the stored VisibleSelectors and builds the list from the DAO's swatches, leaving out
 * selectors being deleted and one named brand. At the start, checkedIds holds the stored set, or
 * every listed id when nothing is stored. A row click flips that id in checkedIds and updates the
 * row's checkbox. The adapter reads both lists directly, and onDestroy saves checkedIds whole if
 * anything was clicked.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.model.SelectorData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lets a pro user choose which selectors the store lists: one row per downloaded selector, each
 * with a checkbox. Choices stay in memory and reach Prefs only in onDestroy, and only if something
 * changed.
 */
public class CustomizeSettingsSelectorsActivity extends AppCompatActivity {

    /**
     * The ids of the selectors the store shows to a pro user. A null items means no choice was
     * made, and every selector is shown.
     */
    public static class VisibleSelectors {
        /**
         * Gson writes and reads this field by its name through Prefs, so renaming it would lose
         * the stored choice.
         */
        public HashSet<Long> items;

        public VisibleSelectors(HashSet<Long> items) {
            this.items = items;
        }
    }

    /**
     * The row index used by the adapter and by the click listener is an index into this list.
     */
    private final List<SelectorData> selectors = new ArrayList<>();
    /**
     * Starts from the stored choice, changes with each click, and becomes the stored set in
     * onDestroy.
     */
    private HashSet<Long> checkedIds = new HashSet<>();
    /**
     * Set by any row click. When false, onDestroy leaves the stored choice untouched.
     */
    private boolean isDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customize_settings_selectors);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.customizeSelectors));

        VisibleSelectors visibleSelectors = Prefs.get(this).getVisibleSelectors();
        // The same selectors that CustomizeSettingsActivity's reset stores; with no saved choice,
        // every one starts checked.
        for (SelectorData selector : App.get(this).getDao().getSelectorDao().getAllSwatches()) {
            // Selectors left out here are never added to checkedIds, so a save drops them from the
            // stored set even if it held them.
            if (!selector.isDeleting && !selector.brandName.equalsIgnoreCase("Jtest")) {
                selectors.add(selector);
                // For example, with a stored set {3, 7} and listed selectors 3, 5 and 7, rows 3
                // and 7 start checked; with nothing stored, all three do.
                if (visibleSelectors.items == null || visibleSelectors.items.contains(selector.id)) {
                    checkedIds.add(selector.id);
                }
            }
        }

        ListView listView = findViewById(R.id.settings_customization_list);
        listView.setAdapter(new SelectorsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Any click sets this, even one that is undone later, so two clicks on one row
                // still lead to a save of an unchanged set.
                isDirty = true;
                long id = selectors.get(i).id;
                // remove returns false when the id was absent, so this one call toggles: a checked
                // id is removed and an unchecked one is added.
                if (!checkedIds.remove(id)) {
                    checkedIds.add(id);
                }
                ((CheckBox) view.findViewById(R.id.value_check_box)).setChecked(checkedIds.contains(id));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saving here covers both back and up, since both finish the activity.
        if (isDirty) {
            // Gson turns the set into JSON inside setVisibleSelectors, so later changes to
            // checkedIds do not reach the stored value.
            Prefs.get(this).setVisibleSelectors(new VisibleSelectors(checkedIds));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class SelectorsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return selectors.size();
        }

        @Override
        public Object getItem(int i) {
            return selectors.get(i);
        }

        @Override
        public long getItemId(int i) {
            return selectors.get(i).id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new row is inflated for every position and convertView is not used, so a row never
            // keeps another selector's checkbox state.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_list_item_with_checkbox, viewGroup, false);
            // The name carries superscript tags for ®, so it is shown as HTML.
            ((TextView) view.findViewById(R.id.name_text)).setText(Html.fromHtml(selectors.get(i).getName()));
            ((CheckBox) view.findViewById(R.id.value_check_box)).setChecked(checkedIds.contains(selectors.get(i).id));
            return view;
        }
    }
}
