/*
 * Shows the list of cars in a swipe-to-refresh RecyclerView and lets the user open one, download
 * it, or select several in an action mode to toggle them as favourites or return them to their
 * initial state. Two loaders read from the car DAO: one fills the adapter with cars filtered by
 * deletion flag and brand preferences, the other fills a favourites list used only to draw star
 * icons. Update broadcasts and the end of the action mode both restart the car loader, so database
 * changes reach the list by reloading rather than by editing rows. Each row can register a
 * download progress listener under the adapter's tag, and all of them are dropped together when
 * the view is destroyed.
 */
package com.meldenex.carwrapper.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.CustomizeSettingsCarsActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.views.OnPriceButtonClickListener;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.Car;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class CarsMenuFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<List<Car>>, ActionMode.Callback {
    private final static Logger LOG = Logger.getLogger(CarsMenuFragment.class.getName());

    /**
     * Separate loader ids let the full car list and the favourites list reload independently of
     * each other; restarting one does not cancel the other.
     */
    private final static int ID_LOADER_CARS = 0;
    private final static int ID_LOADER_FAVOURITES_CARS = 1;
    private final static String KEY_IS_TABLET = "key_is_tablet";

    private CarsAdapter adapter;
    private OnSelectionListener onSelectionlistener;
    private UpdateReceiver updateReceiver;
    private boolean isTablet;

    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isPro = false;

    /**
     * Non-null only while the selection action mode is open; row clicks check it to choose between
     * selecting and opening a car.
     */
    private ActionMode favouriteActionMode = null;
    /**
     * Cars picked in the action mode, in click order; the first entry decides which way the
     * favourite toggle goes.
     */
    private ArrayList<Car> selectedCars = new ArrayList<>();
    /**
     * Filled by the favourites loader and read by the adapter only through contains, to show or
     * hide each row's star.
     */
    private ArrayList<Car> favouritesCars = new ArrayList<>();

    @Override
    public Loader<List<Car>> onCreateLoader(int id, Bundle args) {
        // Runs the DAO query on the loader's background thread; the result is delivered to
        // onLoadFinished on the main thread.
        return new DaoLoader<List<Car>>(getContext()) {
            @Override
            public List<Car> loadInBackground() {
                return App.get(getContext()).getDao().getCarDao().getAllCars(true);
            }
        };
    }

    /**
     * Builds the visible list afresh on every load and replaces the adapter's list wholesale, so
     * no row keeps state from the previous load.
     */
    @Override
    public void onLoadFinished(Loader<List<Car>> loader, List<Car> cars) {
        List<Car> visibleCars = new ArrayList<>();
        CustomizeSettingsCarsActivity.InvisibleCarBrands invisibleBrands = Prefs.get(getContext()).getVisibleCarBrands();

        for (Car car : cars) {
            // Cars flagged as being deleted are never shown, whatever the brand filter says.
            if (car.isDeleting)
                continue;
            // The brand filter applies only to pro users with a stored brand list, and then a car
            // is kept only when its brand name is in that list; otherwise every non-deleting car
            // is kept.
            if (invisibleBrands.items != null && isPro) {
                if (invisibleBrands.items.contains(car.brandName))
                    visibleCars.add(car);
            } else
                visibleCars.add(car);
        }

        adapter.cars = visibleCars;
        adapter.notifyDataSetChanged();

        Long lastSelectedCarInCarList = App.get(getContext()).getPrefs().getLastSelectedCarInCarList();

        // On tablets the list and the detail pane are shown together, so the last chosen car is
        // reselected after each reload to keep the detail pane filled; if it was filtered out,
        // nothing is selected.
        if (isTablet) {
            Car car = findCar(visibleCars, lastSelectedCarInCarList);
            if (car != null)
                onSelectionlistener.onItemSelected(car);
        }
    }

    /**
     * Linear scan returning the first car whose id equals the stored id, or null when no car
     * matches or the list is empty.
     */
    private Car findCar(List<Car> cars, Long lastSelectedCarInCarList) {
        for (Car car : cars) {
            if (car.id == lastSelectedCarInCarList)
                return car;
        }
        return null;
    }

    private LoaderManager.LoaderCallbacks<List<Car>> favouritesLoaderCallback = new LoaderManager.LoaderCallbacks<List<Car>>() {
        @Override
        public Loader<List<Car>> onCreateLoader(int id, Bundle args) {
            return new DaoLoader<List<Car>>(getContext()) {
                @Override
                public List<Car> loadInBackground() {
                    return App.get(getContext()).getDao().getCarDao().getFavouriteCars();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<Car>> loader, List<Car> cars) {
            favouritesCars.clear();
            favouritesCars.addAll(cars);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<List<Car>> loader) {
        }
    };

    public interface OnSelectionListener {
        void onItemSelected(Car car);
    }

    /**
     * The tablet flag travels in the arguments bundle so it survives the fragment being recreated;
     * onCreate reads it back, so the fragment must be built through this method.
     */
    public static CarsMenuFragment newInstance(boolean isTablet) {
        CarsMenuFragment fragment = new CarsMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_TABLET, isTablet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getArguments().getBoolean(KEY_IS_TABLET);
        // The pro flag is read once here and decides both the brand filter and which rows are
        // dimmed until the fragment is created again.
        isPro = App.get(getActivity()).getPrefs().getPro();
        adapter = new CarsAdapter(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(updateReceiver);
        App.get(getContext()).getUpdateManager().unregisterAllCarsListeners(adapter.listenerTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_cars, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_cars);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        updateReceiver = new UpdateReceiver();
        // Registered per view, not per fragment, which is why onDestroyView, not onDestroy,
        // unregisters it.
        getActivity().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Starts the car load and then the favourites load; rows are drawn from whichever finishes
        // first and redrawn when the other arrives.
        refreshView();
        getLoaderManager().restartLoader(ID_LOADER_FAVOURITES_CARS, new Bundle(), favouritesLoaderCallback);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnSelectionListener; any other host fails here with a
        // ClassCastException.
        onSelectionlistener = (OnSelectionListener) context;
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        App.get(getContext()).getUpdateManager().updateCarsMetadata(null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_store, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_favourite);
        // The filled star means the action will mark cars as favourites: it shows when the first
        // selected car is not a favourite, and the outline star shows when it is, or when nothing
        // is selected.
        boolean favourite = !selectedCars.isEmpty() && !selectedCars.get(0).isFavourite;

        int favouriteIcon = favourite ? R.drawable.star : R.drawable.star_outline;
        menuItem.setIcon(favouriteIcon);

        MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
        // Delete shows only when every selected car is downloaded; an empty selection also counts
        // as all downloaded.
        boolean delete = hasOnlyDownloadedSelected();
        menuItemDelete.setVisible(delete);

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_favourite) {
            if (!selectedCars.isEmpty()) {
                // All selected cars get the opposite of the first car's state, so a mixed
                // selection ends up uniform, for example all favourites when the first one was
                // not.
                boolean favourite = !selectedCars.get(0).isFavourite;
                for (Car car : selectedCars)
                    App.get(getContext()).getDao().getCarDao().setFavorite(car.id, favourite);
            }
        } else if (itemId == R.id.action_delete) {
            for (Car car : selectedCars)
                App.get(getContext()).getDao().getCarDao().setToInitialState(car.id);
        }
        // Finishing the mode leads to onDestroyActionMode, which does the reload and clears the
        // selection for both actions.
        favouriteActionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reloads the car list so the DAO changes made by the actions show, then clears the
        // selection and reloads favourites so the stars update.
        refreshView();
        selectedCars.clear();
        getLoaderManager().restartLoader(ID_LOADER_FAVOURITES_CARS, new Bundle(), favouritesLoaderCallback);
        favouriteActionMode = null;
    }

    private boolean hasOnlyDownloadedSelected() {
        boolean downloaded = true;
        for (Car car : selectedCars)
            downloaded &= car.isDownloaded;

        return downloaded;
    }

    private void startFavouriteActionMode(Car car) {
        // Only users with account data can start the mode, and a long press while a mode is
        // already open is ignored.
        if (App.get(getContext()).getPrefs().getAccountData() != null && favouriteActionMode == null) {
            selectedCars.clear();
            selectedCars.add(car);
            favouriteActionMode = getActivity().startActionMode(this);
            // Redraws all rows so the first selected car gets the selected background at once.
            adapter.notifyDataSetChanged();
        }
    }

    private class CarsAdapter extends RecyclerView.Adapter<CarsItemViewHolder> {
        /**
         * Identity token passed with each progress listener registration, so onDestroyView can
         * drop them all in one call.
         */
        final Object listenerTag = new Object();
        Activity context;
        List<Car> cars;

        CarsAdapter(Activity context) {
            this.context = context;
            cars = new ArrayList<>();
        }

        @Override
        public CarsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car, parent, false);
            return new CarsItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final CarsItemViewHolder holder, int position) {
            // Rows are recycled, so every view and listener below is set again on each bind rather
            // than relying on what the holder held before.
            final Car car = cars.get(position);
            boolean sampleCarsBrand = car.brandName.toLowerCase().contains("sample cars");

            // Without pro only the sample cars are fully available
            if (sampleCarsBrand || isPro) {
                holder.setAlphaToSubviews(1.0f);
            } else {
                // Sets the price to zero on the shared Car object itself, so the price button
                // built below receives a car with price zero.
                car.price = 0;
                holder.setAlphaToSubviews(0.5f);
            }

            holder.layoutCarRoot.setOnClickListener(view -> {
                if (favouriteActionMode != null) {
                    // In selection mode a tap toggles the car in or out of the selection and
                    // updates the menu icons straight away.
                    if (selectedCars.contains(car))
                        selectedCars.remove(car);
                    else
                        selectedCars.add(car);

                    onPrepareActionMode(favouriteActionMode, favouriteActionMode.getMenu());
                    adapter.notifyDataSetChanged();
                } else
                    onSelectionlistener.onItemSelected(car);
            });

            // With no account data no long-click listener is set, so selection mode cannot start
            // from this row.
            if (App.get(getContext()).getPrefs().getAccountData() != null) {
                holder.layoutCarRoot.setOnLongClickListener(view -> {
                    startFavouriteActionMode(car);
                    return true;
                });
            }

            holder.imageViewFavourite.setVisibility(favouritesCars.contains(car) ? View.VISIBLE : View.GONE);
            holder.layoutCarRoot.setBackgroundColor(selectedCars.contains(car) ? getResources().getColor(R.color.bgSelectedColor) : getResources().getColor(R.color.bgColor));

            // A recycled holder may still listen for the car it showed before; it is unregistered
            // first so progress for that car stops moving this row.
            if (holder.progressListener != null) {
                App.get(context).getUpdateManager().unregisterCarListener(holder.id, holder.progressListener);
                holder.progressListener = null;
            }

            // Sample cars and cars with no brand show the series alone; for brand "Alpha" and
            // series "7" the row reads "Alpha 7".
            String processedBrandName = sampleCarsBrand || TextUtils.isEmpty(car.brandName) ? "" : car.brandName + " ";
            String carName = processedBrandName + car.carSeries;
            holder.seriesTextView.setText(carName);
            holder.yearTextView.setText(car.year);

            // A car counts as downloading when the download DAO holds any progress records for its
            // car files.
            boolean isDownloading = !App.get(context).getDao().getDownloadDao().getFilesDownloadProgress(car.id, FileDownloadType.Car).isEmpty();

            OnPriceButtonClickListener onClickListener = new OnPriceButtonClickListener(context, car, holder.priceButton, holder.cloudButton, holder.priceButtonText, holder.progressBar, holder.sizeTextView, isDownloading, car.brandName) {
                @Override
                public void doWhenDownloaded() {
                    // A finished download makes this car the current one and closes the host
                    // activity with RESULT_OK.
                    Prefs.get(CarsAdapter.this.context).setCurrentCarId(car.id);
                    CarsAdapter.this.context.setResult(Activity.RESULT_OK);
                    CarsAdapter.this.context.finish();
                }

                @Override
                public void doOnDownload() {
                    holder.progressBarHorizontal.setVisibility(View.VISIBLE);
                    holder.separator.setVisibility(View.INVISIBLE);
                    App.get(CarsAdapter.this.context).getUpdateManager().downloadCar(car.id, null);
                }

                @Override
                public void doOnDownloadStop() {
                    App.get(CarsAdapter.this.context).getUpdateManager().stopDownloadCar(car.id);
                    // Rebinding all rows after a stop lets the progress bar and listener be
                    // removed through the not-downloading path below.
                    CarsAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void doOnButtonStateRefresh() {
                    CarsAdapter.this.notifyDataSetChanged();
                }
            };

            if (isDownloading) {
                holder.progressBarHorizontal.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.INVISIBLE);
                // The id is kept on the holder so a later rebind can unregister this listener for
                // the right car.
                holder.id = car.id;
                holder.progressListener = new UpdateManager.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        onClickListener.refresh(progress);
                        // Progress arrives as a fraction and the bar's max is 100, so 0.42 becomes
                        // 42.
                        holder.progressBarHorizontal.setProgress(Math.round(progress * 100));
                    }
                };
                App.get(context).getUpdateManager().registerCarListener(car.id, holder.progressListener, listenerTag);
            } else {
                holder.progressBarHorizontal.setVisibility(View.INVISIBLE);
                holder.separator.setVisibility(View.VISIBLE);
            }

            holder.priceButton.setOnClickListener(onClickListener);
            holder.cloudButton.setOnClickListener(onClickListener);
            holder.progressBarHorizontal.setMax(100);

            // The new label takes precedence; the updated label shows only for downloaded cars
            // whose local version is behind the server's.
            if (car.isNew) {
                holder.labelTextView.setVisibility(View.VISIBLE);
                holder.labelTextView.setBackgroundResource(R.drawable.newswatch);
                holder.labelTextView.setText(R.string.swatchStoreNew);
            } else if (car.version_db < car.version_server && car.isDownloaded) {
                holder.labelTextView.setVisibility(View.VISIBLE);
                holder.labelTextView.setBackgroundResource(R.drawable.updatedswatch);
                holder.labelTextView.setText(R.string.swatchStoreUpdated);
            } else {
                holder.labelTextView.setVisibility(View.INVISIBLE);
            }

            // A recycled row drops the icon it showed, and takes only the icon of the car it shows
            // now, not one that arrives late for the car it showed before.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag(car);
            Api.ListenerAdapter listener = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    // The tag is compared by identity, so a reply for a car the row no longer
                    // shows is dropped, as is any reply with a non-zero error code.
                    if (response.errorCode == 0 && holder.imageView.getTag() == car) {
                        ImageResponse imageResponse = (ImageResponse) response.data;
                        holder.imageView.setImageBitmap(imageResponse.image);
                    }
                }
            };

            // One image request is sent on every bind, including rebinds caused by
            // notifyDataSetChanged.
            new Api().sendAsync(new ImageGetRequest(car.iconBlobKey, App.get(context).getAppSettings()), listener);
        }

        @Override
        public int getItemCount() {
            return cars.size();
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Car>> loader) {
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every message type reloads the list through refreshView, which also stops the
            // refresh spinner; error messages come as toasts for single-car and all-cars responses
            // only.
            if (intent.getAction().equals(UpdateManager.ACTION_INFO)) {
                String errorCode = intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE);
                if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_CAR_RESPONSE)) {
                    if (!errorCode.equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    refreshView();
                } else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_CAR_START_DOWNLOADING)) {
                    refreshView();
                } else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_CARS_RESPONSE)) {
                    if (!errorCode.equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    refreshView();
                }
            }
        }
    }

    private void refreshView() {
        // Stops the spinner before reloading; restarting the loader replaces any load still
        // running with a fresh query.
        swipeRefreshLayout.setRefreshing(false);
        getLoaderManager().restartLoader(ID_LOADER_CARS, new Bundle(), this);
    }

    private static class CarsItemViewHolder extends RecyclerView.ViewHolder {
        View layoutCarRoot;
        View imageViewFavourite;
        ImageView imageView;
        TextView seriesTextView;
        TextView labelTextView;
        TextView sizeTextView;
        TextView yearTextView;
        ImageButton priceButton;
        ProgressBar progressBar;
        ImageButton cloudButton;
        ProgressBar progressBarHorizontal;
        TextView priceButtonText;
        View separator;
        /**
         * Car id and listener of the current progress registration; the listener is null when the
         * row registered none.
         */
        long id;
        UpdateManager.ProgressListener progressListener;

        CarsItemViewHolder(View v) {
            super(v);
            layoutCarRoot = v.findViewById(R.id.layoutCarRoot);
            imageViewFavourite = v.findViewById(R.id.imageViewFavourite);
            imageView = v.findViewById(R.id.image_view);
            seriesTextView = v.findViewById(R.id.text_view_name);
            labelTextView = v.findViewById(R.id.text_view_label);
            sizeTextView = v.findViewById(R.id.text_view_size);
            yearTextView = v.findViewById(R.id.text_view_year);
            priceButton = v.findViewById(R.id.button_price);
            progressBar = v.findViewById(R.id.progress_bar);
            cloudButton = v.findViewById(R.id.button_cloud);
            progressBarHorizontal = v.findViewById(R.id.progress_bar_horizontal);
            priceButtonText = v.findViewById(R.id.text_view_button_price);
            separator = v.findViewById(R.id.separator);
        }

        /**
         * Dims or restores the row's content; the root background, favourite star and separator
         * are left untouched.
         */
        private void setAlphaToSubviews(float alphaValue) {
            imageView.setAlpha(alphaValue);
            seriesTextView.setAlpha(alphaValue);
            labelTextView.setAlpha(alphaValue);
            sizeTextView.setAlpha(alphaValue);
            yearTextView.setAlpha(alphaValue);
            priceButton.setAlpha(alphaValue);
            progressBar.setAlpha(alphaValue);
            cloudButton.setAlpha(alphaValue);
            progressBarHorizontal.setAlpha(alphaValue);
            priceButtonText.setAlpha(alphaValue);
        }
    }

}
