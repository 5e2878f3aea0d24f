/*
 * Builds the car list, plus a detail fragment when the layout has frame_layout_detail, on first
 * creation only. That frame alone decides whether the screen runs in one pane or two. In two panes
 * a selection is saved to Prefs and shown in the detail fragment found by tag. In one pane a
 * selection starts CarDetailActivity for a result, and a RESULT_OK coming back is passed on to
 * this screen's caller before it finishes.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.CarDetailFragment;
import com.meldenex.carwrapper.android.fragments.CarsMenuFragment;
import com.meldenex.common.model.Car;

/**
 * Lists the cars in a menu fragment. When the layout also has a detail frame it runs two-pane and
 * fills the detail fragment in place; otherwise a selection opens CarDetailActivity, and a car
 * chosen there closes this screen too.
 */
public class CarsActivity extends AppCompatActivity implements CarsMenuFragment.OnSelectionListener {

    /**
     * Marks the detail screen's result in onActivityResult.
     */
    private static final int REQUEST_CAR_DETAIL = 1;

    /**
     * Null in the one-pane layout; all pane decisions check this field.
     */
    private ViewGroup detailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ViewGroup menuLayout = findViewById(R.id.frame_layout_menu);
        detailLayout = findViewById(R.id.frame_layout_detail);

        // After a restore the fragment manager has already re-added the fragments.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The flag tells the menu whether a detail pane is next to it; the class-name tag lets
            // the fragment be found again later.
            ft.replace(menuLayout.getId(), CarsMenuFragment.newInstance(detailLayout != null),
                    CarsMenuFragment.class.getName());
            if (detailLayout != null) {
                // Tagged with its class name, which onItemSelected uses to look it up.
                ft.replace(detailLayout.getId(), CarDetailFragment.newInstance(),
                        CarDetailFragment.class.getName());
            }
            ft.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemSelected(Car car) {
        if (detailLayout == null) {
            Intent intent = new Intent(this, CarDetailActivity.class);
            intent.putExtra(CarDetailActivity.KEY_SELECTED_CAR_ID, car.id);
            // The request code lets onActivityResult tell this result apart from any other.
            startActivityForResult(intent, REQUEST_CAR_DETAIL);
        } else {
            // Remembered so that a reload of the list selects the same car again.
            App.get(this).getPrefs().setLastSelectedCarInCarList(car.id);
            // Looked up by tag each time rather than kept in a field, so it finds the instance the
            // fragment manager re-created after a restore.
            CarDetailFragment carDetailFragment = (CarDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(CarDetailFragment.class.getName());
            if (carDetailFragment != null) {
                carDetailFragment.fillCarDetail(car, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The car was chosen in the detail screen: the designer shows it.
        if (requestCode == REQUEST_CAR_DETAIL && resultCode == RESULT_OK) {
            // Passes the detail screen's RESULT_OK on to whoever started this screen, so both
            // screens close together.
            setResult(RESULT_OK);
            finish();
        }
    }
}
