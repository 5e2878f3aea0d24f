/*
 * Every metadata request goes through update. It runs on AsyncTask's thread pool, saves the data
 * on that worker thread, then broadcasts and calls back on the main thread. Downloads are tracked
 * per kind by two Downloads objects, selectors and cars, which hold at most one running task per
 * item id and the progress listeners keyed by that id. A DownloadTask records its files through
 * prepare, fetches each one as a blob and drops its record, then calls complete to mark the item
 * downloaded. The maps in Downloads are not locked; they are changed only by the public methods
 * and by AsyncTask's main-thread callbacks.
 */
package com.meldenex.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldenex.common.api.Api;
import com.meldenex.common.api.Http;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.common.api.model.requests.CarsGetRequest;
import com.meldenex.common.api.model.requests.FoilsGetRequest;
import com.meldenex.common.api.model.requests.MarkersGetRequest;
import com.meldenex.common.api.model.requests.NewsGetRequest;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.requests.SelectorsGetRequest;
import com.meldenex.common.api.model.responses.ListResponse;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.api.v2.model.CompanyListResponse;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.model.PurchasableItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.common.model.parsers.PlacesParser;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Keeps the local store in step with the API server: the selectors' and cars' metadata, the
 * download of a selector's foils and of a car's model, the news and the map's markers. Each outcome
 * is broadcast as ACTION_INFO with its EXTRA_TYPE and error code, a failed call too. A download's
 * files stay in the download DAO until they are fetched, so getFilesDownloadProgress tells what is
 * under way. Called on the main thread; listeners are told there.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class UpdateManager {

    // Delivered only within this app's package, see broadcast. Receivers use EXTRA_TYPE to tell
    // the outcomes apart and read EXTRA_ERROR_CODE, which is a string, to detect failure.
    public static final String ACTION_INFO = "com.meldenex.common.UpdateManager.ACTION_INFO";
    public static final String EXTRA_TYPE = "com.meldenex.common.UpdateManager.EXTRA_TYPE";
    public static final String EXTRA_ERROR_CODE = "com.meldenex.common.UpdateManager.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.meldenex.common.UpdateManager.EXTRA_ERROR_MESSAGE";
    /** The error code of a call that succeeded, as Response.errorCode 0 reads in the extra. */
    public static final String EXTRA_ERROR_CODE_OK = "0";

    // BADGE_CHANGED is sent after every news refresh, whether or not it succeeded. The START types
    // are sent once a download's files are recorded, with no error, and the RESPONSE types are
    // sent when the download ends.
    public static final String TYPE_BADGE_CHANGED = "badgeChanged";
    public static final String TYPE_SELECTOR_RESPONSE = "selectorResponse";
    public static final String TYPE_FOIL_START_DOWNLOADING = "foilStartDownloading";
    public static final String TYPE_FOIL_RESPONSE = "foilResponse";
    public static final String TYPE_CARS_RESPONSE = "carsResponse";
    public static final String TYPE_CAR_START_DOWNLOADING = "carStartDownloading";
    public static final String TYPE_CAR_RESPONSE = "carResponse";

    /**
     * Told the fraction (0 to 1) of an item's download done so far.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    private final Context context;
    private final Dao dao;
    private final FileManager fileManager;
    private final IAppSettings appSettings;
    private final Api api = new Api();
    // Each kind of item has its own Downloads, with its file type in the download DAO and its own
    // start and end broadcast types.
    private final Downloads selectors = new Downloads(FileDownloadType.Selector, TYPE_FOIL_START_DOWNLOADING, TYPE_FOIL_RESPONSE);
    private final Downloads cars = new Downloads(FileDownloadType.Car, TYPE_CAR_START_DOWNLOADING, TYPE_CAR_RESPONSE);

    public UpdateManager(Context context, Dao dao, FileManager fileManager, IAppSettings appSettings) {
        this.context = context;
        this.dao = dao;
        this.fileManager = fileManager;
        this.appSettings = appSettings;
    }

    /**
     * Refreshes the selectors' metadata and, when download is set, then downloads the foils and
     * textures of the selector with selectorId.
     */
    public void updateSwatchesWithSwatchId(final Long selectorId, boolean download, final Api.Listener listener) {
        // Without a download, the caller's listener gets the metadata response directly.
        Api.Listener next = listener;
        if (download && selectorId != null) {
            // The task is kept before the metadata is fetched, so a stopDownloadSwatches call in
            // the meantime removes it and start then skips it. The caller's listener moves into
            // the task and hears the download's result instead.
            final DownloadTask task = selectors.keep(new SelectorDownloadTask(selectorId, listener));
            next = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {
                    // The download starts only after the metadata is saved, because complete reads
                    // the selector back from the DAO and copies its version_server.
                    if (response.errorCode == 0) {
                        selectors.start(task);
                    } else {
                        // The two-argument remove drops the entry only if it is still this task,
                        // so an earlier download of the same selector that is under way stays
                        // tracked.
                        selectors.running.remove(selectorId, task);
                        if (listener != null) {
                            listener.onApiResponse(response);
                        }
                    }
                }
            };
        }
        // Each server selector is merged with its stored copy before it is saved, so download and
        // purchase state survive the refresh.
        update(new SelectorsGetRequest(appSettings), TYPE_SELECTOR_RESPONSE, next, data -> {
            for (SelectorData selector : ((ListResponse<SelectorData>) data).items) {
                keepLocalState(selector, dao.getSelectorDao().getSwatchForSwatchId(selector.id));
                dao.getSelectorDao().saveSelector(selector);
            }
        });
    }

    public void stopDownloadSwatches(long selectorId) {
        selectors.stop(selectorId);
    }

    /**
     * Removes a downloaded selector's foils and files, so that it is as before its download.
     * Returns false, and changes nothing, when the selector isn't downloaded.
     */
    public boolean deleteSelectorData(long selectorId) {
        SelectorData selector = dao.getSelectorDao().getSwatchForSwatchId(selectorId);
        if (selector == null || !selector.isDownloaded) {
            return false;
        }
        // Stopping first cancels a running download and forgets its recorded files before the
        // folder goes.
        stopDownloadSwatches(selectorId);
        delete(fileManager.getSelectorFolder(selectorId));
        dao.getFoilDao().saveFoils(selectorId, Collections.emptyList());
        selector.isDownloaded = false;
        // A version_db of 0 marks no downloaded version; a later complete sets it back to
        // version_server.
        selector.version_db = 0;
        dao.getSelectorDao().saveSelector(selector);
        return true;
    }

    public void registerSelectorListener(long selectorId, ProgressListener listener, Object tag) {
        selectors.register(selectorId, listener, tag);
    }

    public void unregisterSelectorListener(long selectorId, ProgressListener listener) {
        selectors.unregister(selectorId, listener);
    }

    public void unregisterAllSelectorsListeners(Object tag) {
        selectors.unregisterAll(tag);
    }

    public void updateCarsMetadata(Api.Listener listener) {
        update(new CarsGetRequest(appSettings), TYPE_CARS_RESPONSE, listener, data -> {
            for (Car car : ((ListResponse<Car>) data).items) {
                Car stored = dao.getCarDao().getCar(car.id, false);
                keepLocalState(car, stored);
                // isFavourite exists only on this device, so it is taken from the stored car; a
                // car not stored yet starts as not favourite.
                car.isFavourite = stored != null && stored.isFavourite;
                dao.getCarDao().saveCar(car);
            }
        });
    }

    /**
     * Downloads the car's model into FileManager.getCarModel.
     */
    public void downloadCar(long carId, Api.Listener listener) {
        // If a download of this car is already under way, putIfAbsent leaves the old task in place
        // and the identity check in start skips this one. The new task never runs, and its
        // listener is never called.
        cars.start(cars.keep(new CarDownloadTask(carId, listener)));
    }

    public void stopDownloadCar(long carId) {
        cars.stop(carId);
    }

    public void registerCarListener(long carId, ProgressListener listener, Object tag) {
        cars.register(carId, listener, tag);
    }

    public void unregisterCarListener(long carId, ProgressListener listener) {
        cars.unregister(carId, listener);
    }

    public void unregisterAllCarsListeners(Object tag) {
        cars.unregisterAll(tag);
    }

    /**
     * Stores the server's news, then tells the news screens that their badges may have changed.
     */
    public void downloadNews() {
        // The badge broadcast goes out even when the request failed, carrying its error code.
        update(new NewsGetRequest(appSettings), TYPE_BADGE_CHANGED, null,
                data -> dao.getNewsDao().saveNews(((ListResponse<NewsItem>) data).items));
    }

    /**
     * Replaces the stored map markers with the listed companies; nothing is broadcast.
     */
    public void downloadMarkers(Api.Listener listener) {
        // A null type means update sends no broadcast; only the listener hears the outcome.
        update(new MarkersGetRequest(appSettings), null, listener,
                data -> dao.getMarkerPlaceDao().saveMarkers(PlacesParser.getMarkers((CompanyListResponse) data)));
    }

    /**
     * Sends the request in the background and saves its data there when it succeeded; then, on the
     * main thread, broadcasts the outcome as type (unless null) and hands it to the listener.
     */
    private void update(final RequestBase request, final String type, final Api.Listener listener, final Consumer<ResponseBase> save) {
        // Running on the thread pool rather than AsyncTask's serial default keeps these requests
        // from queuing behind downloads.
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                Response response = api.sendSync(authorize(request), null);
                // Saving happens on the worker thread, so DAO writes stay off the main thread. A
                // failed response is neither saved nor has its data read.
                if (response.errorCode == 0) {
                    save.accept(response.data);
                }
                return response;
            }

            @Override
            protected void onPostExecute(Response response) {
                if (type != null) {
                    broadcast(type, response);
                }
                if (listener != null) {
                    listener.onApiResponse(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives a store item fresh from the server what only this device knows of it. An item stays
     * new until it is downloaded.
     */
    private static void keepLocalState(PurchasableItem item, PurchasableItem stored) {
        // version_server keeps the server's version so that complete can store it as version_db
        // once the item is downloaded.
        item.version_server = item.version;
        // && binds before ||, so an item is new when it isn't stored yet, or when it is stored as
        // new and not yet downloaded. A downloaded item, or one already seen as not new, stays not
        // new.
        item.isNew = stored == null || stored.isNew && !stored.isDownloaded;
        // Fields that only this device knows are copied from the stored item. A first-seen item
        // keeps the server's values for them.
        if (stored != null) {
            item.version_db = stored.version_db;
            item.isDownloaded = stored.isDownloaded;
            item.isDeleting = stored.isDeleting;
            item.isPurchased = stored.isPurchased;
            item.iapProductData = stored.iapProductData;
        }
    }

    /**
     * Sends the user's credentials with the request when someone is logged in.
     */
    private <T extends RequestBase> T authorize(T request) {
        if (appSettings.isUserLoggedIn()) {
            request.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }
        return request;
    }

    /**
     * A null response is a start, with no error.
     */
    private void broadcast(String type, Response response) {
        context.sendBroadcast(new Intent(ACTION_INFO)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_ERROR_CODE, response == null ? EXTRA_ERROR_CODE_OK : String.valueOf(response.errorCode))
                .putExtra(EXTRA_ERROR_MESSAGE, response == null ? null : response.errorMessage));
    }

    // Children are deleted first, depth first, because File.delete removes only empty directories.
    // listFiles gives null for a plain file or a missing path, which ends the recursion.
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The running downloads of one kind of item and the progress listeners of its items.
     */
    private class Downloads {
        final FileDownloadType type;
        final String startType;
        final String responseType;
        /**
         * Maps an item id to its current task, from keep until the task ends or is stopped. There
         * is at most one task per item.
         */
        final Map<Long, DownloadTask> running = new HashMap<>();
        /**
         * Maps an item id to its listeners, each with the tag given at registration, so
         * unregisterAll can drop all of one caller's listeners together. Registering the same
         * listener again replaces its tag.
         */
        final Map<Long, Map<ProgressListener, Object>> listeners = new HashMap<>();

        Downloads(FileDownloadType type, String startType, String responseType) {
            this.type = type;
            this.startType = startType;
            this.responseType = responseType;
        }

        /**
         * Makes the task its item's download, which a stop cancels even before it runs, unless a
         * download of the item is already under way.
         */
        DownloadTask keep(DownloadTask task) {
            running.putIfAbsent(task.id, task);
            return task;
        }

        /**
         * Runs a kept task that is still its item's download: a download of an item that is
         * already under way isn't started again, and a stopped one not at all.
         */
        void start(DownloadTask task) {
            // This is an identity check, not equals. A second task for the same id was never
            // stored by keep, and a stopped task was removed, so neither runs.
            if (running.get(task.id) == task) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        void stop(long id) {
            // Removing before cancelling lets onCancelled see that no new download of the item has
            // started.
            DownloadTask task = running.remove(id);
            if (task != null) {
                task.cancel(true);
            }
            // The recorded files are cleared even when no task was running, so the item no longer
            // shows as under way.
            dao.getDownloadDao().removeFilesDownloadProgress(id, type);
        }

        void register(long id, ProgressListener listener, Object tag) {
            Map<ProgressListener, Object> itemListeners = listeners.get(id);
            if (itemListeners == null) {
                itemListeners = new HashMap<>();
                listeners.put(id, itemListeners);
            }
            itemListeners.put(listener, tag);
        }

        void unregister(long id, ProgressListener listener) {
            Map<ProgressListener, Object> itemListeners = listeners.get(id);
            if (itemListeners != null) {
                itemListeners.remove(listener);
            }
        }

        void unregisterAll(Object tag) {
            for (Map<ProgressListener, Object> itemListeners : listeners.values()) {
                // Removing through the values view drops those entries from the inner map. Inner
                // maps left empty are kept.
                itemListeners.values().removeIf(listenerTag -> Objects.equals(listenerTag, tag));
            }
        }

        void reportProgress(long id, float progress) {
            Map<ProgressListener, Object> itemListeners = listeners.get(id);
            if (itemListeners != null) {
                // Iterating over a copy lets a listener unregister itself inside onProgress
                // without a ConcurrentModificationException.
                for (ProgressListener listener : new ArrayList<>(itemListeners.keySet())) {
                    listener.onProgress(progress);
                }
            }
        }
    }

    /**
     * Downloads the files of one item that the download DAO lists after prepare, and forgets each
     * once it is fetched; its progress is the share of files fetched, the current one pro rata.
     */
    abstract class DownloadTask extends AsyncTask<Void, Float, Response> {
        final long id;
        private final Downloads downloads;
        private final Api.Listener listener;
        /**
         * done counts the files fetched so far and total the files recorded; reportProgress adds
         * the current file's fraction to done.
         */
        private int done;
        private int total;

        DownloadTask(long id, Downloads downloads, Api.Listener listener) {
            this.id = id;
            this.downloads = downloads;
            this.listener = listener;
        }

        /**
         * Records the item's files in the download DAO; an error stops the download.
         */
        abstract Response prepare();

        /**
         * Hands the Http progress of a file on to reportProgress.
         */
        abstract Http.ProgressListener httpProgressListener();

        /**
         * Stores the item as downloaded, once all its files are.
         */
        abstract void complete();

        @Override
        protected Response doInBackground(Void... params) {
            // A failed prepare ends the task with its response, before any start broadcast.
            Response response = prepare();
            if (response.errorCode != 0) {
                return response;
            }
            // The start broadcast is sent from the worker thread, and only after prepare
            // succeeded.
            broadcast(downloads.startType, null);
            // The files are read back from the DAO. Each entry's key is sent in the blob request,
            // and its value is the path the file is written to.
            Map<String, String> files = dao.getDownloadDao().getFilesDownloadProgress(id, downloads.type);
            total = files.size();
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Cancellation is checked only between files. A stop returns the prepare response,
                // and AsyncTask then calls onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return response;
                }
                Response blob = api.sendSync(authorize(new BlobsGetRequest(file.getKey(), new File(file.getValue()), appSettings)), httpProgressListener());
                // The first failed file ends the download. Files not fetched yet stay recorded
                // until onPostExecute clears them.
                if (blob.errorCode != 0) {
                    return blob;
                }
                // A file's record is removed only after the file is written, so the DAO keeps
                // listing what is still to fetch.
                dao.getDownloadDao().removeFileDownloadProgress(id, downloads.type, file.getKey());
                done++;
                // With 4 files, finishing the second one publishes 2 / 4 = 0.5. An empty file list
                // skips the loop, so nothing is divided by zero and complete runs at once.
                publishProgress((float) done / total);
            }
            // A stop during the last file skips complete, so the item is not marked downloaded.
            if (!isCancelled()) {
                complete();
            }
            return response;
        }

        public void reportProgress(float progress) {
            // Adds the current file's share: with 4 files, 1 done and the second half fetched, (1
            // + 0.5) / 4 = 0.375. publishProgress hands the value to the main thread.
            publishProgress((done + progress) / total);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Runs on the main thread, where the listeners map is read and changed.
            downloads.reportProgress(id, values[0]);
        }

        @Override
        protected void onPostExecute(Response response) {
            // The item's entry is cleared here, so a new download of the same item can be kept and
            // started.
            downloads.running.remove(id);
            if (response.errorCode != 0) {
                // On failure the remaining records are dropped so the item no longer shows as
                // being downloaded; a retry records its files again in prepare.
                dao.getDownloadDao().removeFilesDownloadProgress(id, downloads.type);
            }
            broadcast(downloads.responseType, response);
            if (listener != null) {
                listener.onApiResponse(response);
            }
        }

        /**
         * Files that were recorded after the stop are forgotten too, unless a new download of the
         * item has started.
         */
        @Override
        protected void onCancelled(Response response) {
            if (!downloads.running.containsKey(id)) {
                dao.getDownloadDao().removeFilesDownloadProgress(id, downloads.type);
            }
        }
    }

    /**
     * Downloads a selector: its foils, read by FoilsParser, and their textures into
     * FileManager.getFoilFile.
     */
    public class SelectorDownloadTask extends DownloadTask {
        /**
         * Held from prepare until complete, which stores the foils only after every texture is
         * fetched.
         */
        private List<ColourCard> foils;

        SelectorDownloadTask(long selectorId, Api.Listener listener) {
            super(selectorId, selectors, listener);
        }

        @Override
        Response prepare() {
            // The foil list is fetched first. Each texture's key names the local file, and its
            // value is the blob key sent to the server.
            Response response = api.sendSync(authorize(new FoilsGetRequest(id, appSettings)), null);
            if (response.errorCode == 0) {
                foils = ((ListResponse<ColourCard>) response.data).items;
                for (ColourCard foil : foils) {
                    for (Map.Entry<String, String> texture : foil.textures.entrySet()) {
                        dao.getDownloadDao().saveFileDownloadProgress(id, FileDownloadType.Selector, texture.getValue(),
                                fileManager.getFoilFile(id, foil.id, texture.getKey()).getPath());
                    }
                }
            }
            return response;
        }

        @Override
        Http.ProgressListener httpProgressListener() {
            return new SelectorDownloadProgressListener(this);
        }

        @Override
        void complete() {
            dao.getFoilDao().saveFoils(id, foils);
            // Reads back the selector saved by the metadata refresh that ran before this download.
            SelectorData selector = dao.getSelectorDao().getSwatchForSwatchId(id);
            selector.isDownloaded = true;
            selector.isNew = false;
            selector.version_db = selector.version_server;
            dao.getSelectorDao().saveSelector(selector);
        }
    }

    /**
     * Downloads a car: its model into FileManager.getCarModel.
     */
    public class CarDownloadTask extends DownloadTask {
        private Car car;

        CarDownloadTask(long carId, Api.Listener listener) {
            super(carId, cars, listener);
        }

        @Override
        Response prepare() {
            // The car is loaded on the worker thread and kept for complete, which saves this copy
            // with its flags set.
            car = dao.getCarDao().getCar(id, true);
            dao.getDownloadDao().saveFileDownloadProgress(id, FileDownloadType.Car, car.modelBlobKey,
                    fileManager.getCarModel(id).getPath());
            return new Response();
        }

        @Override
        Http.ProgressListener httpProgressListener() {
            return new CarDownloadProgressListener(this);
        }

        @Override
        void complete() {
            car.isDownloaded = true;
            car.isNew = false;
            car.version_db = car.version_server;
            dao.getCarDao().saveCar(car);
        }
    }
}
