/*
 * Shows a swipe-to-refresh list of selectors from the local database, lets the user pick one, and
 * handles their per-row price, download and PDF buttons. A refresh asks the update manager to sync
 * selectors and then restarts loader 0, whose onLoadFinished filters the rows and hands them to
 * MaterialAdapter. Broadcasts from the update manager and download callbacks call refreshView,
 * which repeats that reload. A long press, allowed only with account data, starts an action mode
 * in which taps toggle a shared selection that the favourite and delete actions work on. The host
 * activity must implement OnSelectionListener, which receives plain taps and the tablet
 * auto-selection.
 */
package com.meldenex.carwrapper.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.CustomizeSettingsSelectorsActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.SessionManager;
import com.meldenex.carwrapper.android.views.OnPriceButtonClickListener;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.FavouriteStatus;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MaterialsMenuFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<List<SelectorData>>,
        ActionMode.Callback {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_IS_TABLET = "key_is_tablet";
    private static final String KEY_SHOW_MY_SELECTORS = "show_my_selectors";
    /**
     * Package-private so the inner adapter can log PDF events through it.
     */
    static final Logger LOG = Logger.getLogger(MaterialsMenuFragment.class.getName());

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private MaterialAdapter adapter;
    private boolean isTablet;

    /**
     * Created and registered in onCreateView, unregistered in onDestroyView, so its life follows
     * the view rather than the fragment.
     */
    private UpdateReceiver updateReceiver;

    /**
     * Set in onAttach from the host context; plain taps and the tablet auto-selection go through
     * it.
     */
    private OnSelectionListener onSelectionlistener;
    /**
     * Identity key passed when each row registers a progress listener, so onDestroyView can drop
     * all of this fragment's listeners in one call.
     */
    private final Object listenerTag = new Object();

    /**
     * if this flag is true, shows only downloaded
     */
    private boolean showMySelectors;
    /**
     * Read once in onCreate; only decides whether the visible-selectors preference filters the
     * list, while row dimming reads the preference again.
     */
    private boolean isPro = false;

    /**
     * Rows picked during the action mode; emptied in onDestroyActionMode. Membership uses
     * contains, so it depends on SelectorData equality.
     */
    private List<SelectorData> selectedSelectors = new ArrayList<>();
    /**
     * Reloaded from the favourites table on every onLoadFinished, so it picks up changes made
     * through the action mode after the reload that ends it.
     */
    private List<SelectorData> favouriteSelectors = new ArrayList<>();
    /**
     * Non-null only while the long-press action mode is active; the item click listener uses this
     * to choose between toggling selection and reporting a pick.
     */
    private ActionMode favouriteActionMode = null;

    /**
     * Expects the arguments bundle that newInstance sets; without it getArguments() returns null
     * and these reads throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getArguments().getBoolean(KEY_IS_TABLET);
        showMySelectors = getArguments().getBoolean(KEY_SHOW_MY_SELECTORS);
        isPro = App.get(getActivity()).getPrefs().getPro();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_menu_materials, container, false);

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        listView = v.findViewById(R.id.list_view);
        // Registered with each view, as onDestroyView unregisters it with each view.
        updateReceiver = new UpdateReceiver();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));

        swipeRefreshLayout.setOnRefreshListener(this);
        adapter = new MaterialAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);
        listView.setDividerHeight(0);
        // In action mode a tap toggles the row in the selection, re-runs onPrepareActionMode so
        // the favourite icon and delete item match the new selection, and redraws the highlight;
        // otherwise the tap is reported to the host.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SelectorData clickedSelector = (SelectorData) adapter.getItem(position);
            if (favouriteActionMode != null) {
                if (selectedSelectors.contains(clickedSelector)) {
                    selectedSelectors.remove(clickedSelector);
                } else {
                    selectedSelectors.add(clickedSelector);
                }

                onPrepareActionMode(favouriteActionMode, favouriteActionMode.getMenu());
                adapter.notifyDataSetChanged();
            } else {
                onSelectionlistener.onItemSelected(clickedSelector);
            }
        });

        // The long-press action mode is offered only when account data is stored;
        // startLongPressActionMode checks this again.
        if (App.get(getContext()).getPrefs().getAccountData() != null) {
            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                SelectorData clickedSelector = (SelectorData) adapter.getItem(position);
                // The pressed row is added before the mode starts so it is already highlighted on
                // the first redraw.
                selectedSelectors.add(clickedSelector);
                startLongPressActionMode(clickedSelector);
                adapter.notifyDataSetChanged();
                return true;
            });
        }

        // Loader 0 is the only loader; onRefresh starts a server sync at once, and that sync later
        // restarts the same loader through refreshView.
        getLoaderManager().initLoader(0, null, this);
        onRefresh();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getContext() != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }

        App.get(getContext()).getUpdateManager().unregisterAllSelectorsListeners(listenerTag);
    }

    /**
     * The host must implement OnSelectionListener, otherwise this cast throws ClassCastException
     * when the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onSelectionlistener = (OnSelectionListener) context;
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        // Both success and error lead to refreshView, so the spinner always stops and the list is
        // reloaded, unless the fragment has left its activity by then.
        App.get(getContext()).getUpdateManager().updateSwatchesWithSwatchId(null, false, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                if (isAdded()) {
                    refreshView();
                }
            }

            @Override
            public void onError() {
                if (isAdded()) {
                    refreshView();
                }
            }
        });
    }

    @Override
    public Loader<List<SelectorData>> onCreateLoader(int id, Bundle args) {
        // The loader reads every swatch from the selector DAO off the main thread; filtering
        // happens afterwards in onLoadFinished.
        return new DaoLoader<List<SelectorData>>(getContext()) {

            @Override
            public List<SelectorData> loadInBackground() {
                return App.get(getContext()).getDao().getSelectorDao().getAllSwatches();
            }
        };
    }

    /**
     * Runs after every load or restart. It refreshes favourites, filters the rows, replaces the
     * adapter data (which also discards any search result) and stops the spinner.
     */
    @Override
    public void onLoadFinished(Loader<List<SelectorData>> loader, List<SelectorData> data) {
        favouriteSelectors = App.get(getContext())
                .getDao()
                .getFavouriteSelectorDao()
                .getFavoriteSelectors(FavouriteStatus.YES);

        List<SelectorData> filteredData = new ArrayList<>();
        CustomizeSettingsSelectorsActivity.VisibleSelectors visibleSelectors = Prefs.get(getContext()).getVisibleSelectors();
        for (SelectorData selector : data) {
            // && binds tighter than ||, so a row is skipped when it is being deleted, or when only
            // downloaded selectors are wanted and this one is not downloaded. Example:
            // showMySelectors false and isDeleting true still skips the row.
            if (showMySelectors && !selector.isDownloaded || selector.isDeleting) {
                continue;
            }

            // The price of every kept row is set to 0 here, before the adapter and the price
            // buttons see it.
            selector.price = 0;
            // The visible-selectors preference filters only for pro users who have saved a list;
            // otherwise every row that passed the check above is kept.
            if (visibleSelectors.items == null || !isPro) {
                filteredData.add(selector);
            } else if (visibleSelectors.items.contains(selector.id)) {
                filteredData.add(selector);
            }
        }

        adapter.setData(filteredData);

        // On tablets a pane is always filled: the stored selection is re-selected and checked, or
        // the first row if it is gone.
        if (isTablet && !filteredData.isEmpty()) {
            final int swatchIndex = findLastSelectedSelectorIndex(filteredData);
            onSelectionlistener.onItemSelected(filteredData.get(swatchIndex));
            listView.setItemChecked(swatchIndex, true);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<List<SelectorData>> loader) {

    }

    /**
     * Searches by id for the selector stored in prefs and falls back to 0. Example: with ids [5,
     * 9, 12] and stored id 9 it returns 1; with stored id 7 it returns 0.
     */
    private int findLastSelectedSelectorIndex(List<SelectorData> data) {
        int swatchIndex = 0;
        long selectedSelector = App.get(getContext()).getPrefs().getSelectedSelector();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == selectedSelector) {
                swatchIndex = i;
                break;
            }
        }

        return swatchIndex;
    }

    /**
     * Shared reload path for sync results, broadcasts and download callbacks; restarting loader 0
     * re-runs the query and onLoadFinished.
     */
    private void refreshView() {
        swipeRefreshLayout.setRefreshing(false);
        getLoaderManager().restartLoader(0, null, this);
    }


    /**
     * Filters the rows currently loaded in the adapter on the adapter's filter thread; the next
     * load replaces the result.
     */
    public void setSearchText(String filter) {
        adapter.getFilter().filter(filter);
    }

    /**
     * The new flag takes effect in onLoadFinished, so the loader is restarted to filter the rows
     * again.
     */
    public void setMySelectors(boolean showMySelectors) {
        this.showMySelectors = showMySelectors;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Sets up the arguments that onCreate requires; use it instead of the bare constructor.
     */
    public static MaterialsMenuFragment newInstance(boolean isTablet, boolean showMySelectors) {
        final MaterialsMenuFragment fragment = new MaterialsMenuFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_IS_TABLET, isTablet);
        args.putBoolean(KEY_SHOW_MY_SELECTORS, showMySelectors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_store, menu);

        return true;
    }

    /**
     * Runs on every selection change through the click listener. The star icon shows unless the
     * first selected row is a favourite, in which case the outline shows. Delete is offered only
     * when every selected row is downloaded.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem favouriteItem = menu.findItem(R.id.action_favourite);

        boolean shouldShowFilledFavouriteIcon = true;
        if (!selectedSelectors.isEmpty() && !favouriteSelectors.isEmpty()) {
            shouldShowFilledFavouriteIcon = !favouriteSelectors.contains(selectedSelectors.get(0));
        }

        favouriteItem.setIcon(shouldShowFilledFavouriteIcon ? R.drawable.star : R.drawable.star_outline);

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setVisible(hasOnlyDownloadedSelected());
        return false;
    }

    /**
     * Every branch ends by finishing the mode, which clears the selection and reloads through
     * onDestroyActionMode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favourite:
                if (selectedSelectors.isEmpty()) {
                    break;
                }
                // All selected rows are set to the opposite of the first row's state. Example: if
                // the first is a favourite, every selected row becomes NO, even ones that were not
                // favourites.
                boolean isFavorite = isFavourite(selectedSelectors.get(0));
                for (SelectorData swatch : selectedSelectors) {
                    App.get(getContext()).getDao()
                            .getFavouriteSelectorDao()
                            .setFavoriteSelector(swatch.id, isFavorite ? FavouriteStatus.NO : FavouriteStatus.YES);
                }
                break;

            case R.id.action_delete:
                // Asks the update manager to delete each selected selector's data; the list
                // reflects this on the reload started when the mode ends.
                for (SelectorData swatch : selectedSelectors) {
                    App.get(getContext())
                            .getUpdateManager()
                            .deleteSelectorData(swatch.id);
                }
                break;
        }

        favouriteActionMode.finish();
        return true;
    }

    /**
     * Runs however the mode ends, including the system back action, so the selection is always
     * cleared and the list reloaded.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectedSelectors.clear();
        favouriteActionMode = null;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Returns true for an empty selection, since the loop never clears the flag.
     */
    private boolean hasOnlyDownloadedSelected() {
        boolean onlyDownloaded = true;
        for (SelectorData swatchData : selectedSelectors) {
            onlyDownloaded &= swatchData.isDownloaded;
        }

        return onlyDownloaded;
    }

    private boolean isFavourite(SelectorData swatchData) {
        return favouriteSelectors != null &&
                !favouriteSelectors.isEmpty() &&
                favouriteSelectors.contains(swatchData);
    }

    /**
     * Ignores a long press with no account data or with a mode already active, so only one action
     * mode exists at a time.
     */
    private void startLongPressActionMode(SelectorData swatchData) {
        if (App.get(getContext()).getPrefs().getAccountData() == null) {
            return;
        }

        if (favouriteActionMode != null) {
            return;
        }

        favouriteActionMode = getActivity().startActionMode(this);
    }


    public interface OnSelectionListener {
        void onItemSelected(SelectorData data);
    }

    /**
     * Reacts only to ACTION_INFO broadcasts of the three listed types. Error responses show the
     * broadcast message, and every handled type reloads the list.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the error code once; it is compared only for the two response types, not for
            // the start-of-download type.
            if (intent.getAction().equals(UpdateManager.ACTION_INFO)) {
                String errorCode = intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE);
                if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_FOIL_RESPONSE)) {
                    if (!errorCode.equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    refreshView();
                } else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_FOIL_START_DOWNLOADING)) {
                    refreshView();
                } else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_SELECTOR_RESPONSE)) {
                    if (!errorCode.equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    refreshView();
                }
            }
        }
    }

    /**
     * Ignored once the fragment is detached, because getContext and startActivity need the host.
     * The file is exposed through the FileProvider authority with read permission granted to
     * whichever app the user picks.
     */
    final void openPdf(File pdfFile) {
        if (isAdded()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.meldenex.carwrapper.FileProvider", pdfFile), "application/pdf");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.openPdf))); // showing pdf choosers
        }
    }

    /**
     * Holds two lists: itemsArray is what the list shows and orig is what the search filter
     * searches. setData sets both, so a reload discards any search result.
     */
    class MaterialAdapter extends BaseAdapter implements Filterable {
        private Activity context;
        private List<SelectorData> itemsArray;
        /**
         * Snapshot that the search filter searches: the list that setData last gave.
         */
        private List<SelectorData> orig;
        /**
         * Stored by the constructor but not read by any shown adapter code.
         */
        private LoaderManager.LoaderCallbacks<List<SelectorData>> loaderCallbacks;

        MaterialAdapter(Activity context, LoaderManager.LoaderCallbacks<List<SelectorData>> loaderCallbacks) {
            this.context = context;
            itemsArray = new ArrayList<>();
            this.loaderCallbacks = loaderCallbacks;
        }

        public void setData(List<SelectorData> data) {
            itemsArray = data;
            orig = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemsArray.size();
        }

        @Override
        public Object getItem(int index) {
            return itemsArray.get(index);
        }

        /**
         * Ids are positions, so they change when the list is filtered or reloaded.
         */
        @Override
        public long getItemId(int index) {
            return index;
        }


        /**
         * Binds one row. A recycled row has its old progress listener removed and its logo cleared
         * before rebinding, so it never shows the previous selector's logo or download progress.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SelectorData selector = (SelectorData) getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_material, null);
                holder = new ViewHolder();

                holder.viewGroupRoot = convertView.findViewById(R.id.viewGroupRoot);
                holder.imageViewFavourite = convertView.findViewById(R.id.imageViewFavourite);
                holder.nameTextView = convertView.findViewById(R.id.text_view_name);
                holder.imageView = convertView.findViewById(R.id.image_view);
                holder.seriesTextView = convertView.findViewById(R.id.text_view_detail);
                holder.labelTextView = convertView.findViewById(R.id.text_view_label);
                holder.sizeTextView = convertView.findViewById(R.id.text_view_size);
                holder.priceButton = convertView.findViewById(R.id.button_price);
                holder.cloudButton = convertView.findViewById(R.id.button_cloud);
                holder.progressBar = convertView.findViewById(R.id.progress_bar);
                holder.progressBarHorizontal = convertView.findViewById(R.id.progress_bar_horizontal);
                holder.separator = convertView.findViewById(R.id.separator);
                holder.priceButtonText = convertView.findViewById(R.id.text_view_button_price);
                holder.button_pdf = convertView.findViewById(R.id.button_pdf);
                holder.progressBarPdf = convertView.findViewById(R.id.progressBarPdf);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Without this, a recycled row would keep receiving progress for the selector it
            // showed before and would update the wrong row's bars.
            if (holder.progressListener != null) {
                App.get(context).getUpdateManager().unregisterSelectorListener(holder.swatchServerId, holder.progressListener);
                holder.progressListener = null;
            }

            holder.imageViewFavourite.setVisibility(favouriteSelectors.contains(selector) ? View.VISIBLE : View.GONE);
            holder.viewGroupRoot.setBackgroundColor(getResources().getColor(selectedSelectors.contains(selector) ?
                    R.color.bgSelectedColor :
                    R.color.bgColor));

            holder.nameTextView.setText(Html.fromHtml(selector.getName()));

            if (selector.seriesDesc != null) {
                holder.seriesTextView.setText(selector.seriesDesc);
            }

            // Rows that are neither "car wrapper" brand nor "showcase" series are shown at half
            // alpha for non-pro users; the checks lower-case both fields first.
            boolean isPro = Prefs.get(getContext()).getPro();
            if (!selector.brandName.toLowerCase().contains("car wrapper") && !selector.selectorSeries.toLowerCase().contains("showcase") && !isPro) {
                setAlphaToSubviews(holder, 0.5F);
            } else {
                setAlphaToSubviews(holder, 1.0F);
            }

            // A reused row drops the logo it showed, and takes only the logo of the selector it
            // shows now, not one that arrives late for the selector it showed before.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag(selector);
            // The logo request is sent again on every bind; the reply is applied only if it
            // succeeded and the row's tag still refers to this selector.
            Api.ListenerAdapter listener = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    if (response.errorCode == 0 && holder.imageView.getTag() == selector) {
                        ImageResponse imageResponse = (ImageResponse) response.data;
                        holder.imageView.setImageBitmap(imageResponse.image);
                    }
                }
            };

            new Api().sendAsync(new ImageGetRequest(selector.imageLogoBlobKey, App.get(getContext()).getAppSettings()), listener);

            // "New" wins over "updated"; the updated label needs a downloaded selector whose
            // database version is below the server version.
            if (selector.isNew) {
                holder.labelTextView.setVisibility(View.VISIBLE);
                holder.labelTextView.setBackgroundResource(R.drawable.newswatch);
                holder.labelTextView.setText(R.string.swatchStoreNew);
            } else if (selector.version_db < selector.version_server && selector.isDownloaded) {
                holder.labelTextView.setVisibility(View.VISIBLE);
                holder.labelTextView.setBackgroundResource(R.drawable.updatedswatch);
                holder.labelTextView.setText(R.string.swatchStoreUpdated);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not a label
                // is shown.
                holder.labelTextView.setVisibility(View.INVISIBLE);
            }

            // A selector counts as downloading when the download DAO has any progress entry for
            // it.
            final boolean isSwatchDownloading = !App.get(getContext())
                    .getDao()
                    .getDownloadDao()
                    .getFilesDownloadProgress(selector.id, FileDownloadType.Selector)
                    .isEmpty();

            // Wires the price and cloud buttons to download actions. Finishing a download stores
            // this selector as selected and finishes the listener's activity; starting one shows
            // the bar and asks the update manager for this single selector. Stopping and button
            // refreshes reload the list.
            final OnPriceButtonClickListener onClickListener = new OnPriceButtonClickListener(this.context,
                    selector,
                    holder.priceButton,
                    holder.cloudButton,
                    holder.priceButtonText,
                    holder.progressBar,
                    holder.sizeTextView,
                    isSwatchDownloading,
                    null) {
                @Override
                public void doWhenDownloaded() {
                    App.get(MaterialAdapter.this.context).getPrefs().setSelectedSelector(selector.id);
                    activity.finish();
                }

                @Override
                public void doOnDownload() {
                    holder.progressBarHorizontal.setVisibility(View.VISIBLE);
                    holder.separator.setVisibility(View.INVISIBLE);
                    App.get(MaterialAdapter.this.context).getUpdateManager().updateSwatchesWithSwatchId(selector.id, true, null);
                }

                @Override
                public void doOnDownloadStop() {
                    App.get(MaterialsMenuFragment.this.getContext()).getUpdateManager().stopDownloadSwatches(selector.id);
                    MaterialsMenuFragment.this.refreshView();
                }

                @Override
                public void doOnButtonStateRefresh() {
                    MaterialsMenuFragment.this.refreshView();
                }
            };

            // The horizontal bar and the separator take turns, with only one visible. The listener
            // is registered under listenerTag so onDestroyView can remove it with the rest.
            if (isSwatchDownloading) {
                holder.progressBarHorizontal.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.INVISIBLE);
                holder.swatchServerId = selector.id;
                holder.progressListener = new UpdateManager.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        onClickListener.refresh(progress);
                        // Progress is treated as a fraction and scaled to the bar's max of 100;
                        // for example 0.37 becomes 37.
                        holder.progressBarHorizontal.setProgress(Math.round(progress * 100));
                    }
                };
                App.get(context).getUpdateManager().registerSelectorListener(selector.id, holder.progressListener, listenerTag);
            } else {
                holder.progressBarHorizontal.setVisibility(View.INVISIBLE);
                holder.separator.setVisibility(View.VISIBLE);
            }

            holder.priceButton.setOnClickListener(onClickListener);
            holder.cloudButton.setOnClickListener(onClickListener);

            holder.progressBarHorizontal.setMax(100);

            String language = App.get(getContext()).getPrefs().getContentLanguage();
            // The PDF is looked up by content language; a missing or empty key hides the button,
            // and the click listener is then not re-bound.
            String pdfBlobKey = selector.technicalDescriptionPDFBlobKeyDict.get(language);
            holder.button_pdf.setVisibility(TextUtils.isEmpty(pdfBlobKey) ? View.GONE : View.VISIBLE);

            if (!TextUtils.isEmpty(pdfBlobKey)) {
                holder.button_pdf.setOnClickListener(v -> {
                    FileManager fileManager = new FileManager(getContext());
                    // The cached file name is brand and language, for example brand "X" and
                    // language "en" give "X-en.pdf" in the selector's PDF location.
                    File pdfFile = fileManager.getPdfFile(selector.id, String.format("%s-%s.pdf", selector.brandName, language));

                    // An already cached file opens at once. Otherwise the button is swapped for a
                    // spinner and the file is downloaded to the same path.
                    if (pdfFile.exists()) {
                        LOG.warning("pdf file exists");
                        openPdf(pdfFile);
                    } else {
                        holder.progressBarPdf.setVisibility(View.VISIBLE);
                        holder.button_pdf.setVisibility(View.GONE);
                        BlobsGetRequest blobsGetRequest = new BlobsGetRequest(pdfBlobKey, pdfFile, App.get(getContext()).getAppSettings());
                        SessionManager sessionManager = App.get(getContext()).getSessionManager();
                        // Login and password are sent only when a user is logged in.
                        if (sessionManager.isUserLoggedIn()) {
                            blobsGetRequest.setLoginAndPassword(sessionManager.getLogin(), sessionManager.getPassword());
                        }
                        new Api().sendAsync(blobsGetRequest, new Api.ListenerAdapter() {
                            @Override
                            public void onApiResponse(Response response) {
                                holder.progressBarPdf.setVisibility(View.GONE);
                                holder.button_pdf.setVisibility(View.VISIBLE);

                                // A download that failed or left no file on disk shows an error
                                // toast, while the fragment is still in its activity.
                                if (response.errorCode != 0 || !pdfFile.exists()) {
                                    LOG.severe("Error downloading pdf");
                                    if (MaterialsMenuFragment.this.isAdded()) {
                                        Toast.makeText(MaterialsMenuFragment.this.getContext(), MaterialsMenuFragment.this.getString(R.string.swatchDetailDownloadPdfError), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    openPdf(pdfFile);
                                }
                            }

                            @Override
                            public void onApiProgress(float progress) {
                            }
                        });
                    }
                });
            }
            return convertView;
        }

        /**
         * Sets the row's alpha; the PDF button and its spinner keep full alpha.
         */
        private void setAlphaToSubviews(ViewHolder holder, float alphaValue) {
            holder.nameTextView.setAlpha(alphaValue);
            holder.imageView.setAlpha(alphaValue);
            holder.seriesTextView.setAlpha(alphaValue);
            holder.labelTextView.setAlpha(alphaValue);
            holder.sizeTextView.setAlpha(alphaValue);
            holder.priceButton.setAlpha(alphaValue);
            holder.cloudButton.setAlpha(alphaValue);
            holder.progressBarHorizontal.setAlpha(alphaValue);
            holder.priceButtonText.setAlpha(alphaValue);
            holder.nameTextView.setAlpha(alphaValue);
            holder.imageView.setAlpha(alphaValue);
            holder.seriesTextView.setAlpha(alphaValue);
            holder.labelTextView.setAlpha(alphaValue);
            holder.sizeTextView.setAlpha(alphaValue);
            holder.priceButton.setAlpha(alphaValue);
            holder.cloudButton.setAlpha(alphaValue);
            holder.progressBar.setAlpha(alphaValue);
            holder.progressBarHorizontal.setAlpha(alphaValue);
            holder.priceButtonText.setAlpha(alphaValue);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call. It searches orig, not itemsArray, so
            // narrowing the query searches the full loaded list again.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<SelectorData> results = new ArrayList<>();
                    // Before the first setData, orig is null and the current items are searched
                    // instead.
                    if (orig == null)
                        orig = itemsArray;
                    // Matches rows whose search text contains the lower-cased query. An empty
                    // query matches every row with non-null search text, and rows with null search
                    // text never match.
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (final SelectorData selectorData : orig) {
                                if (selectorData.search != null && selectorData.search.contains(constraint.toString().toLowerCase()))
                                    results.add(selectorData);
                            }
                        }
                        oReturn.values = results;
                    }
                    return oReturn;
                }

                // Replaces only the shown list; orig keeps the full data for the next query.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    itemsArray = (ArrayList<SelectorData>) results.values;
                    notifyDataSetChanged();
                }

            };
        }

        /**
         * Cached in the row's tag so findViewById runs once per inflated row. progressListener and
         * swatchServerId record what getView must unregister when the row is reused.
         */
        class ViewHolder {
            View viewGroupRoot;
            View imageViewFavourite;
            TextView nameTextView;
            ImageView imageView;
            TextView seriesTextView;
            TextView labelTextView;
            TextView sizeTextView;
            ImageButton priceButton;
            TextView priceButtonText;
            ImageButton cloudButton;
            ProgressBar progressBar;
            ProgressBar progressBarHorizontal;
            UpdateManager.ProgressListener progressListener;
            View separator;
            long swatchServerId;
            View button_pdf;
            View progressBarPdf;
        }
    }
}
