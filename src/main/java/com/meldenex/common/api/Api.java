/*
 * Sends API requests over Http, either synchronously or on an AsyncTask thread pool, and wraps
 * each outcome in a Response with an error code. The async path calls sendSync in the background,
 * passes progress to the listener and delivers the Response in onPostExecute. Image requests go
 * through ImageLoader instead. sendSync builds the Http call from the request's URL, method,
 * params, body and optional output file. setupHeaders adds auth, JSON content headers and an HMAC
 * signature over a nonce and a UTC date. The only shared state is the latest async task, which
 * stopAsync can cancel.
 */
package com.meldenex.common.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.utils.Signature;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Api {

    private static final Logger LOG = Logger.getLogger(Api.class.getName());

    final double API_TIMEOUT = 60.0;

    /**
     * Holds only the task most recently started by the three-argument sendAsync, so stopAsync
     * cannot reach an earlier one that is still running.
     */
    private AsyncTask<Void, Float, Response> asyncTask;

    public Api() {
    }

    public void sendAsync(RequestBase request, Api.Listener listener) {
        sendAsync(request, false, listener);
    }

    public void stopAsync() {
        // A finished task is left alone. cancel(true) may interrupt the worker, and a cancelled
        // AsyncTask skips onPostExecute, so the listener then gets no response.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    public void sendAsync(final RequestBase request, final boolean includeRequest, final Api.Listener listener) {
        // THREAD_POOL_EXECUTOR lets several requests run in parallel rather than queuing on
        // AsyncTask's serial default executor.
        asyncTask = new AsyncTask<Void, Float, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                // With no listener the progress callback passed down is null, so publishProgress
                // is never called and onProgressUpdate, which uses listener unchecked, is not
                // reached.
                return sendSync(request, includeRequest, listener == null ? null : progress -> {
                    publishProgress(progress);
                });
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                // Runs on the UI thread and forwards only the first value of each publish.
                listener.onApiProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Response result) {
                if (listener != null) {
                    listener.onApiResponse(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Images go through ImageLoader instead of Http; only a completed load reaches the listener,
     * always with errorCode 0. Each request has its own NonViewAware, whose id is its own and whose
     * size of 0 takes the loader's largest, as loadImage's did; loadImage's takes its id from the
     * address, so of two requests of one address at once the loader dropped one as reused.
     */
    public void sendAsync(ImageGetRequest request, final Api.Listener listener) {
        ImageLoader.getInstance().displayImage(request.getURL(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP), new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Response response = new Response();
                response.errorCode = 0;
                response.data = new ImageResponse(loadedImage);
                if (listener != null) {
                    listener.onApiResponse(response);
                }
            }
        });
    }

    public Response sendSync(RequestBase request, Http.ProgressListener progressListener) {
        return sendSync(request, false, progressListener);
    }

    public Response sendSync(RequestBase request, boolean includeRequest, Http.ProgressListener progressListener) {
        // A fresh Http per call, so nothing carries over between requests. Headers go on first,
        // then params, content length and body.
        Http http = new Http(request.getURL(), request.getMethod());

        setupHeaders(http, request);

        HashMap<String, String> params = request.getHTTPParams();
        if (params != null) {
            for (String key : params.keySet()) {
                http.addParam(key, params.get(key));
            }
        }

        // Only requests that also implement ContentLengthProvider get an explicit length.
        if (request instanceof ContentLengthProvider) {
            http.setContentLength(((ContentLengthProvider) request).getContentLength());
        }

        String body = request.getHTTPBody();
        if (body != null) {
            http.setData(body);
        }

        Response response = new Response();
        response.call = request.getMethod();
        if (includeRequest) {
            response.input = request;
        }
        try {

            // Downloads go to a temp file that is moved onto outputFile only on success, so an
            // error status leaves outputFile untouched. If createTempFile throws, the result is
            // errorCode -2.
            File outputFile = request.getOutputToFile();
            File tempFile = null;
            if (outputFile != null) {
                tempFile = File.createTempFile("http", "tmp");
                http.setOutput(tempFile);
            }

            http.send(progressListener);

            // Any status below 300 counts as success. For example, 204 gives errorCode 0 with data
            // parsed from the response string, while 404 gives -1 with the status message.
            if (http.getResponseCode() < 300) {
                if (tempFile != null) {
                    // A failed rename throws IOException, which the catch below turns into -2
                    // carrying this message.
                    if(!tempFile.renameTo(outputFile)) {
                        throw new IOException(String.format("Can't rename %s to %s", tempFile.getPath(), outputFile.getPath()));
                    }
                }

                response.errorCode = 0;
                // parseResponse still runs on the response string even when the body went to a
                // file.
                response.data = request.parseResponse(http.getResponseString());
            } else {
                response.errorCode = -1;
                response.errorMessage = http.getResponseMessage();
            }
        } catch (Exception ex) {
            // Any exception from sending, renaming or parsing gives -2, and data stays unset.
            response.errorCode = -2;
            response.errorMessage = ex.getMessage();
        }

        if (response.errorCode != 0) {
            LOG.warning("Error response(" + response.errorCode + "): " + response.errorMessage);
        }

        return response;
    }

    /**
     * When a request supplies these headers, their values are appended to the signed string and
     * the headers are set again after the request's own headers.
     */
    public static final String X_MINT_PRO = "x-mint-pro";
    public static final String X_MINT_IAP = "x-mint-iap";

    private void setupHeaders(Http http, RequestBase request) {

        String authKey = request.getAuthorizationHeader();
        if (authKey != null) {
            http.addHeader("Authorization", authKey);
        }

        http.addHeader("Accept", "application/json; charset=UTF-8");
        http.addHeader("Content-Type", "application/json; charset=UTF-8");

        HashMap<String, String> headers = request.getHTTPHeaders();
        if (headers != null)
            for (String key : headers.keySet()) {
                http.addHeader(key, headers.get(key));
            }

        // A 32-byte random nonce, Base64-encoded without line breaks, makes each signature differ
        // even for identical requests.
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        String nonce = Base64.encodeToString(randomBytes, Base64.NO_WRAP);

        // The pattern is fixed to US English and UTC, then upper-cased, so day and month names are
        // all capitals. The same string is sent in the date header, so the signed and sent values
        // match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date()).toUpperCase();

        // The HMAC covers method, content type, nonce, date, URL and the optional pro/iap headers
        String signString = String.format("%s\n%s\n%s\n%s\n%s",
                request.getMethod(), "application/json; charset=UTF-8", nonce, date, request.getURL());

        // Pro is appended before iap, each on its own line, so with both present the signed string
        // gains two lines in that order.
        if (headers != null) {
            if (headers.containsKey(X_MINT_PRO)) {
                signString += String.format("\n%s", headers.get(X_MINT_PRO));
                http.addHeader(X_MINT_PRO, headers.get(X_MINT_PRO));
            }

            if (headers.containsKey(X_MINT_IAP)) {
                signString += String.format("\n%s", headers.get(X_MINT_IAP));
                http.addHeader(X_MINT_IAP, headers.get(X_MINT_IAP));
            }
        }

        // A SignatureException is only logged, and the request still goes out.
        String sign = "";
        try {
            sign = Signature.calculateRFC2104HMAC(signString, request.getAppSettings().getApiSecretKey());
        } catch (SignatureException e) {
            LOG.log(Level.SEVERE, "Calculate HMAC signature", e);
        }

        // These headers carry the exact date and nonce that went into the signature.
        http.addHeader("date", date);
        http.addHeader("x-mint-api-key", request.getAppSettings().getApiKey());
        http.addHeader("x-mint-nonce", nonce);
        http.addHeader("x-mint-signature", sign);

        http.addHeader("x-mint-platform", "android");
        http.addHeader("x-mint-app-version", "7");

        // Combines the app name, fixed version strings, the Android release and SDK level, and the
        // device maker and model.
        http.addHeader("User-Agent", String.format("%s %s/%s; Android %s/%s; %s %s",
                request.getAppSettings().getAppName(),
                "1.2.0",
                "120",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL));
    }

    /**
     * On the RequestBase path, onApiResponse gets every outcome, including errors, as a Response
     * with a nonzero errorCode.
     */
    public interface Listener {

        void onApiResponse(Response response);

        void onApiProgress(float progress);

        void onError();
    }

    /**
     * No-op implementations, so callers override only the callbacks they need.
     */
    public static class ListenerAdapter implements Listener {

        @Override
        public void onApiResponse(Response response) {

        }

        @Override
        public void onApiProgress(float progress) {

        }

        @Override
        public void onError() {

        }
    }
}
