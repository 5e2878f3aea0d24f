/*
 * Lets the user choose which car brands are shown, with one checkbox row per brand and the brand
 * logo loaded over the network. onCreate reads the saved brand set from Prefs and walks the cars
 * from the database, adding one item for each new brand name. An item starts checked when its name
 * is in the saved set, or when no set is saved. Clicks and the reset button change items only in
 * memory and mark the screen dirty, and onDestroy writes the checked names back to Prefs only when
 * something changed.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.model.Car;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CustomizeSettingsCarsActivity extends AppCompatActivity {

    ListView listView;
    CustomizeSettingsArrayAdapter customizeSettingsArrayAdapter;
    List<CustomizeSettingItem> customizeSettingItems;
    /**
     * Set by any click or reset; while it stays false, onDestroy skips saving.
     */
    boolean isDirty = false;

    /**
     * Wraps the brand name set stored through Prefs. A name in the set is shown checked, and a
     * null set makes every brand start checked.
     */
    public static class InvisibleCarBrands {
        public HashSet<String> items;
        public InvisibleCarBrands(HashSet<String> items) {
            this.items = items;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saving happens only when the screen is destroyed. The names of the checked items form
        // the new set, so with A and C checked and B unchecked the saved set is {A, C}.
        if (isDirty) {
            HashSet<String> brandNames = new HashSet<>();
            for(CustomizeSettingItem item : customizeSettingItems) {
                if (item.getValue()) {
                    brandNames.add(item.getName());
                }
            }
            InvisibleCarBrands invisibleCarBrands = new InvisibleCarBrands(brandNames);
            Prefs.get(this).setVisibleCarBrands(invisibleCarBrands);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customize_settings_cars);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.customizeCarBrands));

        Button resetAll = toolbar.findViewById(R.id.resetAll);
        resetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the screen dirty so that onDestroy saves the all-checked state.
                isDirty = true;

                for(CustomizeSettingItem item : customizeSettingItems) {
                    item.value = true;
                }
                customizeSettingsArrayAdapter.notifyDataSetChanged();
            }
        });

        // Created before the adapter is attached, since getCount reads its size.
        customizeSettingItems = new ArrayList<>();

        listView = findViewById(R.id.settings_customization_list);
        customizeSettingsArrayAdapter = new CustomizeSettingsArrayAdapter();
        listView.setAdapter(customizeSettingsArrayAdapter);
        listView.setOnItemClickListener(new CustomizeSettingsItemClickListener());
        listView.setItemsCanFocus(true);

        InvisibleCarBrands invisibleCarBrands = Prefs.get(this).getVisibleCarBrands();

        // cars come grouped by brand, so one item is added per run of equal brand names
        String prevBrandName = "";

        List<Car> cars = App.get(this).getDao().getCarDao().getAllCars(true);
        for(Car car : cars) {
            // The comparison is case-sensitive and checks only the last kept brand. A deleting car
            // neither adds an item nor updates that brand, so cars of brands A, A, B add A and
            // then B.
            if(!car.isDeleting && car.brandName.compareTo(prevBrandName) != 0) {
                prevBrandName = car.brandName;
                // A null saved set means nothing has been stored yet, so every brand starts
                // checked.
                boolean value = invisibleCarBrands.items == null ? true : invisibleCarBrands.items.contains(car.brandName);
                // prevBrandName was already updated above, so the later cars of "Amodel" are
                // skipped too, without adding an item.
                if (!car.brandName.equalsIgnoreCase("Amodel")) {
                    customizeSettingItems.add(new CustomizeSettingItem(car.brandLogoBlobKey, car.brandName, value));
                }
            }
        }
        // Refreshes the list, which was attached while it was still empty.
        customizeSettingsArrayAdapter.notifyDataSetChanged();
    }

    class CustomizeSettingsArrayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return customizeSettingItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Copies the list to an array on each call and then indexes it, which gives the same
            // element as the list position.
            return customizeSettingItems.toArray()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            final CustomizeSettingItem customizeSettingItem = (CustomizeSettingItem)customizeSettingItems.toArray()[i];

            final View view = inflater.inflate(R.layout.customize_settings_cars_list_item, viewGroup, false);

            Api api = new Api();
            api.sendAsync(new ImageGetRequest(customizeSettingItem.getImage(), App.get(CustomizeSettingsCarsActivity.this).getAppSettings()), new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    if (response.errorCode == 0) {
                        final ImageResponse data = (ImageResponse) response.data;
                        ImageView imageView = view.findViewById(R.id.image_view);
                        imageView.setImageBitmap(data.image);
                    }
                }
            });

            TextView nameTextView = view.findViewById(R.id.name_text);
            nameTextView.setText(customizeSettingItem.getName());
            CheckBox valueCheckBox = view.findViewById(R.id.value_check_box);
            valueCheckBox.setChecked(customizeSettingItem.getValue());

            return view;
        }
    }

    /**
     * Holds one brand row's logo key, brand name and checked state. The reset button and the click
     * listener change the value field directly.
     */
    class CustomizeSettingItem {
        String image;
        String name;
        Boolean value;

        public CustomizeSettingItem(String image, String name, Boolean value) {
            this.image = image;
            this.name = name;
            this.value = value;
        }

        public String getImage() {
            return image;
        }
        public String getName() {
            return name;
        }
        public Boolean getValue() {
            return value;
        }
    };

    class CustomizeSettingsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Marks the screen dirty, then flips the item in memory and on the row's checkbox; the
            // change reaches Prefs only in onDestroy.
            isDirty = true;

            CustomizeSettingItem customizeSettingItem = (CustomizeSettingItem)customizeSettingItems.toArray()[i];
            Boolean value = customizeSettingItem.getValue();
            customizeSettingItem.value = !value;
            CheckBox checkBox = view.findViewById(R.id.value_check_box);
            checkBox.setChecked(customizeSettingItem.getValue());
        }
    }
}
