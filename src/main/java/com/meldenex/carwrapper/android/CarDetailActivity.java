/*
 * Hosts the CarDetailFragment that is declared in its layout. Loader 0 reads the car from the DAO
 * in the background, using the id from the intent, and fills the fragment when it is done.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.CarDetailFragment;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.Car;

/**
 * Shows one car chosen by the id passed under KEY_SELECTED_CAR_ID. Loader 0 loads it; the fragment
 * restarts that loader to have itself refilled.
 */
public class CarDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Car> {

    public final static String KEY_SELECTED_CAR_ID = "KEY_SELECTED_CAR_ID";
    private CarDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_detail);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Found by id in the layout and kept in a field; it can be null, which onLoadFinished
        // checks.
        fragment = (CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // initLoader reuses an existing loader 0 after a configuration change, so the loaded car
        // is delivered again without a new query.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public Loader<Car> onCreateLoader(int id, Bundle args) {
        // Read when the loader is created; if the key is missing, getLong gives 0.
        final long carId = getIntent().getExtras().getLong(KEY_SELECTED_CAR_ID);

        return new DaoLoader<Car>(this) {
            @Override
            public Car loadInBackground() {
                // Runs on the loader's background thread, so the DAO query stays off the main
                // thread.
                return App.get(CarDetailActivity.this).getDao().getCarDao().getCar(carId, true);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Car> loader, Car data) {
        // A null result, such as when no car has that id, leaves the fragment as it was.
        if (fragment != null && data != null) {
            // Passes true here, where the two-pane path in CarsActivity passes false.
            fragment.fillCarDetail(data, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Car> loader) {
    }
}
