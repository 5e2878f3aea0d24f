/*
 * Builds one request from headers, query parameters and an optional text body, sends it with send,
 * then holds the status, message and reply for the getters. The exchange blocks, with 60-second
 * connect and read timeouts. Progress is reported for each buffer read, measured against the
 * server's length or the one set with setContentLength. The setters must be called before send,
 * which fills in what the getters return.
 */
package com.meldenex.common.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection. The reply goes to the output file when one is set, or
 * is kept as a string.
 */
public class Http {

    private static final int TIMEOUT_MS = 60_000;

    private final String url;
    private final String method;
    /**
     * A LinkedHashMap keeps headers in the order they were added; adding the same name again
     * replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Holds the encoded query string, which starts with '?' once a parameter is added; send
     * appends it to url.
     */
    private final StringBuilder query = new StringBuilder();
    /**
     * -1 means unknown, which turns progress off unless the server sends a length.
     */
    private long contentLength = -1;
    private String data;
    private File output;

    private int responseCode;
    private String responseMessage;
    private String responseString;

    public Http(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParam(String name, String value) {
        // addParam("q", "a b") then addParam("n", "1") give "?q=a+b&n=1", since URLEncoder encodes
        // a space as '+'.
        query.append(query.length() == 0 ? '?' : '&')
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * The expected size of the reply, used for progress when the server sends no length.
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setOutput(File output) {
        this.output = output;
    }

    public void send(ProgressListener progressListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written only when setData was called. Fixed-length streaming sends the
            // exact length instead of buffering the whole body in the connection.
            if (data != null) {
                byte[] body = data.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // Any status of 300 or more that reaches this point counts as a failure, and the reply
            // body is not read.
            if (responseCode >= 300) {
                InputStream error = connection.getErrorStream();
                if (error != null) {
                    // A non-empty error body replaces the status message, and responseString is
                    // left unset by this call.
                    String body = read(error, new ByteArrayOutputStream(), -1, null).toString("UTF-8");
                    if (!body.isEmpty()) {
                        responseMessage = body;
                    }
                }
                return;
            }

            // The server's length is used when it is positive. Otherwise the length from
            // setContentLength is used, -1 by default, which leaves progress unreported.
            long length = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : contentLength;
            if (output != null) {
                // The file stream is closed by this try, so it is flushed before send returns.
                try (OutputStream out = new FileOutputStream(output)) {
                    read(connection.getInputStream(), out, length, progressListener);
                }
            } else {
                responseString = read(connection.getInputStream(), new ByteArrayOutputStream(), length, progressListener).toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 16 KB chunks and closes the input. The output is left open for the caller to
     * close.
     */
    private static <T extends OutputStream> T read(InputStream in, T out, long length, ProgressListener listener) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (listener != null && length > 0) {
                    // Capped at 1, since the expected length may be smaller than the bytes
                    // actually sent. For example, with 40000 expected, the first 16384 bytes give
                    // 0.4096.
                    listener.onProgress(Math.min(1f, (float) total / length));
                }
            }
        }
        return out;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The reply's body, or null when it went to the output file.
     */
    public String getResponseString() {
        return responseString;
    }

    /**
     * The server's error text, or the HTTP status message when the reply has no body.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
