/*
 * Shows one car's details: brand, series, year, localized text, a main image, a thumbnail gallery,
 * and a price/download button whose state follows download progress. onCreateView binds every view
 * and registers a broadcast receiver, so it must run before the host calls fillCarDetail with a
 * car and a flag that shows or hides the price controls. Images are fetched with Api.sendAsync,
 * and each listener puts its bitmap into a view on success. Update broadcasts and per-car progress
 * callbacks lead to refreshView, which restarts loader 0 on a CarDetailActivity host.
 * onDestroyView unregisters the receiver and every progress listener tagged with this fragment's
 * listenerTag.
 */
package com.meldenex.carwrapper.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.CarDetailActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.views.OnPriceButtonClickListener;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.enums.CarBlobType;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.CarBlobData;

import java.util.logging.Logger;

/**
 * Takes no arguments; all car data arrives through fillCarDetail after the view exists.
 */
public class CarDetailFragment extends Fragment {

    private static final Logger LOG = Logger.getLogger(CarDetailFragment.class.getName());

    private TextView companyTextView;
    private TextView carTypeTextView;
    private TextView yearTextView;
    private ImageView mainImageView;
    private ProgressBar mainImageLoader;
    private LinearLayout galeryLinearLayout;
    private TextView detailTextView;
    private ImageButton buttonPrice;
    private ImageButton buttonCloud;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView textViewSize;
    private TextView textViewButtonPrice;

    private UpdateReceiver updateReceiver;
    private Resources res;
    /**
     * Identity token passed with each registerCarListener call, so onDestroyView can drop all of
     * this fragment's listeners in one call; each instance gets its own object.
     */
    private final Object listenerTag = new Object();
    /**
     * At most one progress listener is kept; fillCarDetail unregisters the previous one before it
     * may register a new one, so repeated refreshes do not stack listeners.
     */
    private UpdateManager.ProgressListener progressListener = null;
    private AccountData accountData;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_detail_car, container, false);
        // Kept so gallery bitmaps can be wrapped as BitmapDrawable inside async callbacks.
        this.res = getResources();

        companyTextView = view.findViewById(R.id.text_view_company);
        carTypeTextView = view.findViewById(R.id.text_view_car_type);
        yearTextView = view.findViewById(R.id.text_view_year);
        mainImageView = view.findViewById(R.id.image_view_main);
        mainImageLoader = view.findViewById(R.id.main_image_loader);
        galeryLinearLayout = view.findViewById(R.id.linear_layout_galery_container);
        detailTextView = view.findViewById(R.id.text_view_detail_text);
        buttonPrice = view.findViewById(R.id.button_price);
        buttonCloud = view.findViewById(R.id.button_cloud);
        imageView = view.findViewById(R.id.image_view);
        progressBar = view.findViewById(R.id.progress_bar);
        textViewSize = view.findViewById(R.id.text_view_size);
        textViewButtonPrice = view.findViewById(R.id.text_view_button_price);
        // Registered with each view, as onDestroyView unregisters it with each view.
        updateReceiver = new CarDetailFragment.UpdateReceiver();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the activity is attached here.
        accountData = App.get(getActivity()).getPrefs().getAccountData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(updateReceiver);
        App.get(getContext()).getUpdateManager().unregisterAllCarsListeners(listenerTag);
    }

    /**
     * Needs the fields bound by onCreateView and a non-null car.blobData. It may overwrite
     * car.price. The downloaded flag decides whether the price, cloud, icon and size views are
     * shown and wired up.
     */
    public void fillCarDetail(final Car car, boolean downloaded) {
        boolean pro = App.get(getActivity()).getPrefs().getPro();
        // The match ignores case, so a brand such as "Sample Cars Demo" keeps its price; for brand
        // "Audi" with pro false, price becomes 0 and both price views drop to 50% opacity.
        if(!car.brandName.toLowerCase().contains("sample cars") && !pro) {
            car.price = 0;
            buttonPrice.setAlpha(0.5f);
            textViewButtonPrice.setAlpha(0.5f);
        }
        else {
            buttonPrice.setAlpha(1f);
            textViewButtonPrice.setAlpha(1f);
        }
        if(downloaded) {
            buttonPrice.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textViewSize.setVisibility(View.VISIBLE);
            buttonCloud.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            textViewButtonPrice.setVisibility(View.VISIBLE);

            // Removes the listener left by an earlier call before a new one may be registered
            // below.
            if(progressListener != null) {
                App.get(getContext()).getUpdateManager().unregisterCarListener(car.id, progressListener);
                progressListener = null;
            }
            // A download counts as running when the download DAO holds any progress entry of type
            // Car for this id; an empty result means none.
            boolean isDownloading = !App.get(getContext()).getDao().getDownloadDao().getFilesDownloadProgress(car.id, FileDownloadType.Car).isEmpty();

            // The click listener receives the views and the current download state to set its
            // first appearance; its callbacks route actions back into this fragment.
            final OnPriceButtonClickListener onPriceButtonClickListener = new OnPriceButtonClickListener(
                    getActivity(),
                    car,
                    buttonPrice,
                    buttonCloud,
                    textViewButtonPrice,
                    progressBar,
                    textViewSize,
                    isDownloading,
                    car.brandName
            ) {
                @Override
                public void doWhenDownloaded() {
                    // Stores this car as current, reports RESULT_OK to the caller and closes the
                    // host activity.
                    Prefs.get(CarDetailFragment.this.getActivity()).setCurrentCarId(car.id);
                    CarDetailFragment.this.getActivity().setResult(Activity.RESULT_OK);
                    CarDetailFragment.this.getActivity().finish();
                }

                @Override
                public void doOnDownload() {
                    App.get(CarDetailFragment.this.getActivity()).getUpdateManager().downloadCar(car.id, null);
                }

                @Override
                public void doOnDownloadStop() {
                    App.get(CarDetailFragment.this.getActivity()).getUpdateManager().stopDownloadCar(car.id);
                    // After stopping, the loader is restarted so the download state is read again.
                    CarDetailFragment.this.refreshView();
                }

                @Override
                public void doOnButtonStateRefresh() {
                    CarDetailFragment.this.refreshView();
                }
            };
            buttonPrice.setOnClickListener(onPriceButtonClickListener);

            // Progress is only followed while a download runs; each value is forwarded to the
            // button listener's refresh.
            if(isDownloading) {
                progressListener = new UpdateManager.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        onPriceButtonClickListener.refresh(progress);
                    }
                };
                App.get(getContext()).getUpdateManager().registerCarListener(car.id, progressListener, listenerTag);
            }

            Api.ListenerAdapter carImageListener = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    // Error code 0 is success; on any other code the view is left unchanged and
                    // nothing is retried.
                    if (response.errorCode == 0) {
                        ImageResponse imageResponse = (ImageResponse) response.data;
                        imageView.setImageBitmap(imageResponse.image);
                    }
                }
            };
            new Api().sendAsync(new ImageGetRequest(car.iconBlobKey, App.get(getContext()).getAppSettings()), carImageListener);
        } else {
            // imageView is GONE so it frees its space, while the other controls are INVISIBLE and
            // keep theirs.
            buttonPrice.setVisibility(View.INVISIBLE);
            buttonCloud.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.GONE);
            textViewSize.setVisibility(View.INVISIBLE);
            textViewButtonPrice.setVisibility(View.INVISIBLE);
        }

        companyTextView.setText(car.brandName);
        carTypeTextView.setText(car.carSeries);
        yearTextView.setText(car.year);
        detailTextView.setText(car.aboutLocalized);

        // The main image uses the first blob entry whatever its type; with an empty list the main
        // image and its loader are left as they were.
        if(car.blobData.size() > 0) {
            // Main image
            Api.ListenerAdapter mainImageListener = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    if (response.errorCode == 0) {
                        ImageResponse imageResponse = (ImageResponse) response.data;
                        mainImageView.setImageBitmap(imageResponse.image);
                        // The loader is hidden only on success, so after an error it stays
                        // visible.
                        mainImageLoader.setVisibility(View.GONE);
                    }
                }
            };
            new Api().sendAsync(new ImageGetRequest(car.blobData.get(0).getBlobKey(), App.get(getContext()).getAppSettings()), mainImageListener);
        }

        //Car gallery
        if(galeryLinearLayout.getChildCount() > 0) {
            // Cleared so a repeated call with the same or another car does not append a second set
            // of thumbnails.
            galeryLinearLayout.removeAllViews();
        }

        for(CarBlobData carBlobData: car.blobData) {
            // Only small thumbnails are listed, and a key equal to the literal text "null" is
            // skipped.
            if(carBlobData.getType() == CarBlobType.SMALL_THUMBNAIL && carBlobData.getBlobKey().compareTo("null") != 0) {
                // Inflated with no parent and attached explicitly by addView at the end of this
                // iteration.
                View item = getActivity().getLayoutInflater().inflate(R.layout.item_car_detail_galery_item, null);

                final ImageView image = item.findViewById(R.id.galery_image);
                // This local shadows the progressBar field and refers to the item's own loader.
                final ProgressBar progressBar = item.findViewById(R.id.galery_image_loader);
                Api.ListenerAdapter galleryImageListener = new Api.ListenerAdapter() {
                    @Override
                    public void onApiResponse(Response response) {
                        if (response.errorCode == 0) {
                            ImageResponse imageResponse = (ImageResponse)response.data;
                            BitmapDrawable bd = new BitmapDrawable(res, imageResponse.image);
                            image.setImageDrawable(bd);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };
                new Api().sendAsync(new ImageGetRequest(carBlobData.getBlobKey(), App.get(getContext()).getAppSettings()), galleryImageListener);

                // A tap shows the big thumbnail whose sort value equals this small thumbnail's;
                // for example, small sort 2 loads big sort 2. The break keeps only the first
                // match, and with no match nothing happens.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Find big image
                        for (CarBlobData data: car.blobData) {
                            if(data.getType() == CarBlobType.BIG_THUMBNAIL && data.getBlobKey().compareTo("null") != 0 && data.getSort() == carBlobData.getSort()) {
                                Api.ListenerAdapter bigImageListener = new Api.ListenerAdapter() {
                                    @Override
                                    public void onApiResponse(Response response) {
                                        if (response.errorCode == 0) {
                                            ImageResponse imageResponse = (ImageResponse)response.data;
                                            mainImageView.setImageBitmap(imageResponse.image);
                                            mainImageLoader.setVisibility(View.GONE);
                                        }
                                    }
                                };
                                // Shown before the request and hidden by the listener only when it
                                // succeeds.
                                mainImageLoader.setVisibility(View.VISIBLE);
                                new Api().sendAsync(new ImageGetRequest(data.getBlobKey(), App.get(CarDetailFragment.this.getContext()).getAppSettings()), bigImageListener);
                                break;
                            }
                        }
                    }
                });

                galeryLinearLayout.addView(item);
            }
        }
    }

    public static CarDetailFragment newInstance() {
        return new CarDetailFragment();
    }

    /**
     * Handles only ACTION_INFO broadcasts of the car-response and start-downloading types; any
     * other type is ignored.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UpdateManager.ACTION_INFO)) {
                if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_CAR_RESPONSE)) {
                    // A failed car response shows its error message as a long toast, and the view
                    // is refreshed in either case.
                    if (!intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE).equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    refreshView();
                }
                else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_CAR_START_DOWNLOADING)) {
                    refreshView();
                }
            }
        }
    };

    /**
     * Does something only when the host is a CarDetailActivity, which is cast to LoaderCallbacks;
     * restartLoader discards loader 0's previous data and loads again, and any other host makes
     * this a no-op.
     */
    public void refreshView() {
        if (getActivity() instanceof CarDetailActivity){
            getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks)getActivity());
        }
    }
}
