/*
 * Shows the detail of one selector. fillMaterialDetail fills in the name, the description, the
 * logo image and three switchable description texts, and wires up a price button and a PDF button.
 * The price button's behaviour is handed to an OnPriceButtonClickListener, whose hooks open the
 * foil list, start or stop a swatch download through the shared UpdateManager, or reload the
 * host's loader. Download progress reaches that listener through a ProgressListener registered
 * under listenerTag, and UpdateReceiver turns UpdateManager broadcasts into the same loader
 * reload. onCreateView must run before fillMaterialDetail, which uses the views it binds, and
 * onDestroyView undoes both registrations.
 */
package com.meldenex.carwrapper.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.FoilsListActivity;
import com.meldenex.carwrapper.android.MaterialDetailActivity;
import com.meldenex.carwrapper.android.utils.SessionManager;
import com.meldenex.carwrapper.android.views.OnPriceButtonClickListener;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.util.logging.Logger;

public class MaterialDetailFragment extends Fragment {
    private static final Logger LOG = Logger.getLogger(MaterialDetailFragment.class.getName());

    /**
     * One tag shared by every progress listener this fragment registers, so onDestroyView can
     * remove them all in one call whichever selector they were registered for.
     */
    private final Object listenerTag = new Object();
    /**
     * Listener registered by the latest fillMaterialDetail call, or null when none is registered;
     * it is kept so the next call can unregister it before it registers another.
     */
    private UpdateManager.ProgressListener progressListener = null;
    /**
     * Receives UpdateManager.ACTION_INFO broadcasts and does nothing but decide whether to call
     * refreshView.
     */
    private UpdateReceiver updateReceiver;

    private ImageButton buttonPrice;
    private ImageButton buttonCloud;
    private ProgressBar progressBar;
    private ProgressBar progressBarPdf;
    private TextView textViewSize;
    private ImageView imageView;
    private TextView textViewLabel;
    private TextView textViewName;
    private TextView textViewDetail;
    private ToggleButton technicalSelectorButton;
    private ToggleButton overviewSelectorButton;
    private ToggleButton applicationSelectorButton;
    private TextView selectorTextView;
    private Button buttonPdf;
    private TextView textViewButtonPrice;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_material, container, false);

        buttonPrice = v.findViewById(R.id.button_price);
        buttonCloud = v.findViewById(R.id.button_cloud);
        progressBar = v.findViewById(R.id.progress_bar);

        // The PDF spinner starts hidden and is shown only while a PDF download runs.
        progressBarPdf = v.findViewById(R.id.progress_bar_pdf);
        progressBarPdf.setVisibility(View.GONE);

        textViewSize = v.findViewById(R.id.text_view_size);
        imageView = v.findViewById(R.id.image_view);
        textViewLabel = v.findViewById(R.id.text_view_label);
        textViewName = v.findViewById(R.id.text_view_name);
        textViewDetail = v.findViewById(R.id.text_view_detail);
        technicalSelectorButton = v.findViewById(R.id.button_selector_technical);
        overviewSelectorButton = v.findViewById(R.id.button_selector_overview);
        applicationSelectorButton = v.findViewById(R.id.button_selector_application);

        selectorTextView = v.findViewById(R.id.text_view_selector_detail);
        buttonPdf = v.findViewById(R.id.button_pdf);
        textViewButtonPrice = v.findViewById(R.id.text_view_button_price);
        // Registered with each view, as onDestroyView unregisters it with each view.
        updateReceiver = new UpdateReceiver();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered on the same activity it was registered on. The tagged
        // listeners are then removed, so progress callbacks stop reaching views that belong to the
        // destroyed layout.
        getActivity().unregisterReceiver(updateReceiver);
        App.get(getContext()).getUpdateManager().unregisterAllSelectorsListeners(listenerTag);
    }

    /**
     * With isData true, the download controls are shown and the price button is wired. With false
     * they become INVISIBLE, which keeps their layout space. Name, description, logo, PDF button
     * and description toggles are set in both cases.
     */
    public void fillMaterialDetail(final SelectorData selector,boolean isData) {
        if (isData) {
            buttonPrice.setVisibility(View.VISIBLE);
            buttonCloud.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textViewSize.setVisibility(View.VISIBLE);
            textViewButtonPrice.setVisibility(View.VISIBLE);

            boolean isPro = App.get(getActivity()).getPrefs().getPro();
            selector.price=0;
            // brandName and selectorSeries must not be null, because toLowerCase is called on
            // them. A match on either text, or a pro user, gives full opacity; any other selector
            // gets half opacity. The click listener is still set below either way, so opacity
            // changes only the look.
            if (selector.brandName.toLowerCase().contains("car wrapper") || selector.selectorSeries.toLowerCase().contains("showcase") || isPro) {
                buttonPrice.setAlpha(1.0f);
                textViewButtonPrice.setAlpha(1.0f);
            } else {
                buttonPrice.setAlpha(0.5f);
                textViewButtonPrice.setAlpha(0.5f);
            }
            // Drops the listener from the previous call so that only one progress listener is held
            // at a time.
            if (progressListener != null) {
                App.get(getContext()).getUpdateManager().unregisterSelectorListener(selector.id, progressListener);
                progressListener = null;
            }

            // True when the download DAO holds any file progress entries of type Selector for this
            // selector id.
            boolean containsToDownload = !App.get(getContext()).getDao().getDownloadDao()
                    .getFilesDownloadProgress(selector.id, FileDownloadType.Selector).isEmpty();

            // Hands the listener the views and the download flag; it calls the four hooks below.
            final OnPriceButtonClickListener onPriceButtonClickListener = new OnPriceButtonClickListener(getActivity(),
                    selector, buttonPrice, buttonCloud, textViewButtonPrice, progressBar, textViewSize, containsToDownload, null) {

                @Override
                public void doWhenDownloaded() {
                    // After the download, opens the foil list for this selector. It passes the
                    // formatted name, which still contains the superscript markup from getName.
                    Intent intent = new Intent(MaterialDetailFragment.this.getActivity(),FoilsListActivity.class);
                    intent.putExtra(FoilsListActivity.KEY_SWATCH_ID,selector.id);
                    intent.putExtra(FoilsListActivity.KEY_SWATCH_NAME,getName(selector));
                    startActivity(intent);
                }

                @Override
                public void doOnDownload() {
                    App.get(MaterialDetailFragment.this.getActivity()).getUpdateManager().updateSwatchesWithSwatchId(selector.id, true,null);
                }

                @Override
                public void doOnDownloadStop() {
                    App.get(MaterialDetailFragment.this.getActivity()).getUpdateManager().stopDownloadSwatches(selector.id);
                    // Reloads after stopping so the button shows the stopped state.
                    refreshView();

                }

                @Override
                public void doOnButtonStateRefresh() {
                    refreshView();
                }
            };

            buttonPrice.setOnClickListener(onPriceButtonClickListener);

            // A progress listener is registered only when download entries exist. Each progress
            // value is forwarded to the price button listener's refresh.
            if (containsToDownload) {
                progressListener = new UpdateManager.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        onPriceButtonClickListener.refresh(progress);
                    }
                };
                App.get(getContext()).getUpdateManager().registerSelectorListener(selector.id, progressListener, listenerTag);
            }
        } else {
            buttonPrice.setVisibility(View.INVISIBLE);
            buttonCloud.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            textViewSize.setVisibility(View.INVISIBLE);
            textViewButtonPrice.setVisibility(View.INVISIBLE);
        }

        // Html.fromHtml renders the sup and small tags that getName wraps around each ® sign.
        textViewName.setText(Html.fromHtml(getName(selector)));
        textViewDetail.setText(selector.seriesDesc);

        Api.ListenerAdapter imageListener = new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                // An errorCode of 0 means success. For any other code the image view keeps
                // whatever image it had before.
                if (response.errorCode == 0) {
                    ImageResponse imageResponse = (ImageResponse) response.data;
                    imageView.setImageBitmap(imageResponse.image);
                }
            }
        };
        new Api().sendAsync(new ImageGetRequest(selector.imageLogoBlobKey, App.get(getContext()).getAppSettings()), imageListener);

        final String contentLanguage = App.get(getContext()).getPrefs().getContentLanguage();
        // The PDF key is chosen by the content-language preference. If the map has no entry for
        // that language, get returns null, TextUtils.isEmpty is true, and the PDF button is made
        // invisible.
        final String pdfBlobKey = selector.technicalDescriptionPDFBlobKeyDict.get(contentLanguage);
        if (!TextUtils.isEmpty(pdfBlobKey)) {
            buttonPdf.setVisibility(View.VISIBLE);
            progressBarPdf.setVisibility(View.GONE);

            buttonPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The local file name is built from the brand name and the language, for
                    // example brand "Acme" and language "en" give "Acme-en.pdf".
                    // FileManager.getPdfFile then resolves it for this selector id.
                    String pdfFileName = String.format("%s-%s.pdf", selector.brandName, contentLanguage);
                    FileManager fileManager = new FileManager(getContext());
                    final File pdfFile = fileManager.getPdfFile(selector.id, pdfFileName);

                    // A file already on disk is opened straight away, with no request.
                    if (pdfFile.exists()) {
                        LOG.warning("pdf file exists");
                        openPdf(pdfFile);
                    } else {
                        // The button is swapped for the spinner during the download. The response
                        // callback swaps them back whether the download succeeded or failed.
                        buttonPdf.setVisibility(View.GONE);
                        progressBarPdf.setVisibility(View.VISIBLE);
                        BlobsGetRequest blobsGetRequest = new BlobsGetRequest(pdfBlobKey, pdfFile, App.get(getContext()).getAppSettings());

                        SessionManager sessionManager = App.get(getContext()).getSessionManager();
                        // Login and password are attached to the request only while a user session
                        // is logged in.
                        if (sessionManager.isUserLoggedIn()) {
                            blobsGetRequest.setLoginAndPassword(sessionManager.getLogin(), sessionManager.getPassword());
                        }
                        new Api().sendAsync(blobsGetRequest, new Api.ListenerAdapter() {
                            @Override
                            public void onApiResponse(Response response) {
                                // Success needs both errorCode 0 and the file actually present at
                                // the target path.
                                if (response.errorCode == 0 && pdfFile.exists()) {
                                    openPdf(pdfFile);
                                } else {
                                    LOG.severe("Error downloading pdf");
                                    // getString needs an attached fragment. Without this guard, a
                                    // response that arrives after detaching would throw.
                                    if (isAdded()) {
                                        Toast.makeText(getContext(), getString(R.string.swatchDetailDownloadPdfError), Toast.LENGTH_LONG).show();
                                    }
                                }
                                progressBarPdf.setVisibility(View.GONE);
                                buttonPdf.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onApiProgress(float progress) {
                            }
                        });
                    }
                }
            });
        } else {
            buttonPdf.setVisibility(View.INVISIBLE);
        }

        // One listener shared by the three toggles makes them act as a radio group: all are
        // unchecked, the clicked one is checked, and the text shows the matching description.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                technicalSelectorButton.setChecked(false);
                overviewSelectorButton.setChecked(false);
                applicationSelectorButton.setChecked(false);
                ToggleButton selected = (ToggleButton) view;
                selected.setChecked(true);
                switch (view.getId()) {
                    case R.id.button_selector_technical:
                        selectorTextView.setText(selector.descriptionTechnicalTxt);
                        break;
                    case R.id.button_selector_overview:
                        selectorTextView.setText(selector.descriptionMarketingTxt);
                        break;
                    case R.id.button_selector_application:
                        selectorTextView.setText(selector.useHowTxt);
                        break;
                }
            }
        };

        technicalSelectorButton.setOnClickListener(onClickListener);
        overviewSelectorButton.setOnClickListener(onClickListener);
        applicationSelectorButton.setOnClickListener(onClickListener);

        // Every fill resets the toggles to the overview tab with the marketing text, whichever tab
        // was selected before.
        technicalSelectorButton.setChecked(false);
        applicationSelectorButton.setChecked(false);
        overviewSelectorButton.setChecked(true);

        selectorTextView.setText(selector.descriptionMarketingTxt);
    }

    /**
     * Joins brand and series with a space and wraps every ® in superscript markup. For example,
     * "Brand®" and "X1" give "Brand<sup><small>®</small></sup> X1".
     */
    private String getName(SelectorData selector) {
        return String.format("%1$s %2$s", selector.brandName, selector.selectorSeries).replace("®", "<sup><small>®</small></sup>");
    }

    /**
     * Shares the file through FileProvider with read permission granted and lets the user pick a
     * viewer. The authority string must match the provider declared in the manifest. When the
     * fragment is detached, nothing happens.
     */
    private void openPdf(File pdfFile) {
        if (isAdded()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri pdfUri = FileProvider.getUriForFile(getContext(),
                    "com.meldenex.carwrapper.FileProvider",
                    pdfFile);
            intent.setDataAndType(pdfUri, "application/pdf");
            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.openPdf));
            startActivity(chooser);
        }
    }

    static public MaterialDetailFragment newInstance() {
        return new MaterialDetailFragment();
    }

    /**
     * Restarts loader 0 with the host activity as callbacks, so the detail data is loaded again.
     * This runs only when the host is a MaterialDetailActivity, because the cast needs a host that
     * implements LoaderCallbacks; any other host gets no refresh.
     */
    private void refreshView() {
        if (getActivity() instanceof MaterialDetailActivity) {
            getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks) getActivity());
        }
    }
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A foil response shows its error message as a toast when the error code is not OK,
            // then refreshes in either case. A start-downloading broadcast only refreshes. The
            // type and error-code extras must be present, because equals is called on them.
            if (intent.getAction().equals(UpdateManager.ACTION_INFO)) {
                if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_FOIL_RESPONSE)) {
                    if (!intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE).equals(UpdateManager.EXTRA_ERROR_CODE_OK)) {
                        Toast.makeText(getContext(), intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                    }

                    refreshView();

                } else if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_FOIL_START_DOWNLOADING)) {
                    refreshView();
                }
            }
        }
    }
}
