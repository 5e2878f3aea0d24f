/*
 * Shows a settings screen that lists main menu items, each with an on/off checkbox stored in
 * Prefs, plus two rows that open the car brand and selector customization screens. onCreate builds
 * the item array from Prefs through initLanguageStrings, and both the adapter and the click
 * listener index into that same array by list position. Tapping a checkbox row flips its value in
 * memory, on screen and in Prefs together, while tapping a navigation row starts the matching
 * activity. The reset button sets every item to true and saves each one, then rebuilds the saved
 * car brand and selector sets from the database.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.model.SelectorData;

import java.util.HashSet;
import java.util.List;

public class CustomizeSettingsActivity extends AppCompatActivity {

    ListView listView;
    CustomizeSettingsArrayAdapter customizeSettingsArrayAdapter;
    /**
     * Filled by initLanguageStrings during onCreate; array order is list order, because the
     * adapter and the click listener both look items up by position.
     */
    CustomizeSettingItem[] customizeSettingItems;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_customization);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar that was set just above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button resetAll = toolbar.findViewById(R.id.resetAll);
        resetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomizeSettingItem customizeSettingItem;

                // Loops up to the adapter count, which equals the array length, so every item,
                // including the two navigation rows, is set to true and saved under its type.
                for(int i = 0; i < customizeSettingsArrayAdapter.getCount(); i++) {
                    customizeSettingItem = customizeSettingItems[i];
                    customizeSettingItem.setValue(true);

                    Prefs.get(CustomizeSettingsActivity.this).setCustomSettingsItem(customizeSettingItem.getType(), customizeSettingItem.getValue());
                }
                // Redraws the rows so that each checkbox shows the reset value.
                customizeSettingsArrayAdapter.notifyDataSetChanged();

                // Besides the menu items, the reset also rebuilds the car brand and selector sets
                // from the database.
                resetAllCars();
                resetAllSelectors();
            }
        });

        // Must run before the adapter is attached, since getCount reads the array length.
        initLanguageStrings();

        listView = findViewById(R.id.settings_customization_list);
        customizeSettingsArrayAdapter = new CustomizeSettingsArrayAdapter();
        listView.setAdapter(customizeSettingsArrayAdapter);
        listView.setOnItemClickListener(new CustomizeSettingsItemClickListener());
        listView.setItemsCanFocus(true);
    }

    /**
     * Collects the brand name of every car that is not being deleted, leaving out "Amodel"
     * compared case-insensitively; the HashSet drops duplicates, so a brand with three cars
     * appears once. The result is saved through setVisibleCarBrands, and the cars screen shows
     * each brand in this set as checked.
     */
    private void resetAllCars() {
        List<com.meldenex.common.model.Car> cars = App.get(this).getDao().getCarDao().getAllCars(true);

        HashSet<String> items = new HashSet<>();
        for(com.meldenex.common.model.Car car : cars) {
            if(!car.isDeleting && !car.brandName.equalsIgnoreCase("Amodel"))
                items.add(car.brandName);
        }
        CustomizeSettingsCarsActivity.InvisibleCarBrands invisibleCarBrands = new CustomizeSettingsCarsActivity.InvisibleCarBrands(items);
        Prefs.get(this).setVisibleCarBrands(invisibleCarBrands);
    }

    /**
     * Collects the id of every swatch whose brand name is not "Jtest", compared
     * case-insensitively, and saves that set through setVisibleSelectors.
     */
    private void resetAllSelectors() {
        List<SelectorData> selectorDataList = App.get(this).getDao().getSelectorDao().getAllSwatches();

        HashSet<Long> items = new HashSet<>();
        for(SelectorData selectorData : selectorDataList) {
            if(!selectorData.brandName.equalsIgnoreCase("Jtest"))
                items.add(selectorData.id);
        }
        CustomizeSettingsSelectorsActivity.VisibleSelectors visibleSelectors = new CustomizeSettingsSelectorsActivity.VisibleSelectors(items);
        Prefs.get(this).setVisibleSelectors(visibleSelectors);
    }

    /**
     * Builds the ten list items in display order. Each value is read from Prefs by its menu item
     * type, except the two navigation rows, which are fixed at true because they show no checkbox.
     * Labels come from string resources, so they follow the current locale.
     */
    private void initLanguageStrings() {
        customizeSettingItems = new CustomizeSettingItem[] {
            new CustomizeSettingItem(getString(R.string.menuMyCarWrapper), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.MyCarWrapper), MainMenuActivity.CWRMenuItem.MyCarWrapper),
            new CustomizeSettingItem(getString(R.string.menuCars), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Cars), MainMenuActivity.CWRMenuItem.Cars),
            new CustomizeSettingItem(getString(R.string.menuSelectorsForCarWrapper), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Materials), MainMenuActivity.CWRMenuItem.Materials),
            new CustomizeSettingItem(getString(R.string.menuMap), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Map), MainMenuActivity.CWRMenuItem.Map),
            new CustomizeSettingItem(getString(R.string.getListed), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.GetListed), MainMenuActivity.CWRMenuItem.GetListed),
            new CustomizeSettingItem(getString(R.string.leftViewNews), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.News), MainMenuActivity.CWRMenuItem.News),
            new CustomizeSettingItem(getString(R.string.materialCalculatorNavigationTitle), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator), MainMenuActivity.CWRMenuItem.Calculator),
            new CustomizeSettingItem(getString(R.string.customizeCarBrands), true, MainMenuActivity.CWRMenuItem.CustomizeCars),
            new CustomizeSettingItem(getString(R.string.customizeSelectors), true, MainMenuActivity.CWRMenuItem.CustomizeSelectors),
            new CustomizeSettingItem(getString(R.string.leftSceneSendFeedback), Prefs.get(this).getCustomSettingsItem(MainMenuActivity.CWRMenuItem.SendFeedback), MainMenuActivity.CWRMenuItem.SendFeedback)
        };

        getSupportActionBar().setTitle(getString(R.string.customizeSettings));
    }

    private class CustomizeSettingsArrayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return customizeSettingItems.length;
        }

        @Override
        public Object getItem(int i) {
            return customizeSettingItems[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on every call and ignores the recycled view. The three navigation
         * types get a plain row whose value text is cleared, and every other type gets a row with
         * a checkbox.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            CustomizeSettingItem customizeSettingItem = customizeSettingItems[i];

            if(customizeSettingItem.type == MainMenuActivity.CWRMenuItem.CustomizeCars ||
               customizeSettingItem.type == MainMenuActivity.CWRMenuItem.CustomizeSelectors ||
               customizeSettingItem.type == MainMenuActivity.CWRMenuItem.ChangePassword) {
                view = inflater.inflate(R.layout.settings_list_item, viewGroup, false);

                TextView nameTextView = view.findViewById(R.id.name_text);
                nameTextView.setText(customizeSettingItem.getName());
                TextView valueTextView = view.findViewById(R.id.value_text);
                valueTextView.setText("");
            }
            else {
                view = inflater.inflate(R.layout.settings_list_item_with_checkbox, viewGroup, false);

                TextView nameTextView = view.findViewById(R.id.name_text);
                nameTextView.setText(customizeSettingItem.getName());
                CheckBox valueCheckBox = view.findViewById(R.id.value_check_box);
                valueCheckBox.setChecked(customizeSettingItem.getValue());
            }

            return view;
        }
    }

    /**
     * Holds one row's label, checkbox state and menu item type; name and type are fixed at
     * construction, and only the value changes afterwards.
     */
    private static class CustomizeSettingItem {
        private final String name;
        private Boolean value;
        private final MainMenuActivity.CWRMenuItem type;

        private CustomizeSettingItem(String name, Boolean value, MainMenuActivity.CWRMenuItem type) {
            this.name = name;
            this.value = value;
            this.type = type;
        }


        private String getName() {
            return name;
        }
        private Boolean getValue() {
            return value;
        }
        public MainMenuActivity.CWRMenuItem getType() {
            return type;
        }
        public void setValue(Boolean val) {
            value = val;
        }
    };

    private class CustomizeSettingsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            CustomizeSettingItem customizeSettingItem = customizeSettingItems[i];

            if (customizeSettingItem.getType() == MainMenuActivity.CWRMenuItem.CustomizeCars) {
                Intent intent = new Intent(CustomizeSettingsActivity.this, CustomizeSettingsCarsActivity.class);
                startActivity(intent);
            }
            else if (customizeSettingItem.getType() == MainMenuActivity.CWRMenuItem.CustomizeSelectors) {
                Intent intent = new Intent(CustomizeSettingsActivity.this, CustomizeSettingsSelectorsActivity.class);
                startActivity(intent);
            }
            else {
                // Inverts the value, for example true becomes false, then pushes the new value to
                // the row's checkbox and to Prefs so that memory, screen and storage agree.
                Boolean value = customizeSettingItem.getValue();
                customizeSettingItem.setValue(!value);
                // The clicked row was inflated with the checkbox layout, because only the
                // navigation types get the plain layout and they are handled above.
                CheckBox checkBox = view.findViewById(R.id.value_check_box);
                checkBox.setChecked(customizeSettingItem.getValue());

                Prefs.get(CustomizeSettingsActivity.this).setCustomSettingsItem(customizeSettingItem.getType(), customizeSettingItem.getValue());
            }
        }
    }
}
