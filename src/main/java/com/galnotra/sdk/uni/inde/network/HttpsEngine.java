/*
 * Sends form-encoded POST requests on a single background thread and reports each outcome to a
 * listener. onCreate must run before any post, because it creates the executor that submit relies
 * on; onDestroy shuts that executor down and interrupts the work. For each request the worker
 * builds the URL, writes the UTF-8 form body, accepts only 2xx statuses and reads the whole reply
 * as a UTF-8 string. Listener callbacks run on that worker thread, and requests complete one at a
 * time in submission order.
 */
package com.galnotra.sdk.uni.inde.network;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form parameters over HTTP(S) on a background worker and hands the answer to a listener.
 */
public class HttpsEngine {
    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface HttpRequestListener {
        void onSuccess(int statusCode, String responseResult, Bundle extra);

        void onFail(int statusCode, Exception e, Bundle extra);
    }

    /**
     * Null until onCreate; posting before then throws NullPointerException in the calling thread.
     */
    private ExecutorService mExecutor;

    public void onCreate(Context context) {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void onDestroy() {
        if (mExecutor != null) {
            // After shutdownNow the executor rejects further posts with
            // RejectedExecutionException.
            mExecutor.shutdownNow();
        }
    }

    public void postHttpRequestAsync(String protocol, String host, int port, String path,
                                     Map<String, String> params, Bundle extra, HttpRequestListener listener) {
        submit(protocol, host, port, path, params, extra, listener);
    }

    /**
     * The tag travels back to the listener in the extra bundle, under "tag".
     */
    public void postHttpRequestAsync(String protocol, String host, int port, String path,
                                     Map<String, String> params, Bundle extra, int tag, HttpRequestListener listener) {
        // A caller's bundle is written into rather than copied, so any "tag" key it already holds
        // is replaced.
        Bundle tagged = extra == null ? new Bundle() : extra;
        tagged.putInt("tag", tag);
        submit(protocol, host, port, path, params, tagged, listener);
    }

    private void submit(final String protocol, final String host, final int port, final String path,
                        final Map<String, String> params, final Bundle extra, final HttpRequestListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the failure comes before a response code, such as a malformed URL
                // or a connect timeout. This lets onFail tell those apart from HTTP error
                // statuses.
                int status = -1;
                try {
                    String file = path.startsWith("/") ? path : "/" + path;
                    // Port 0 is mapped to -1, which makes URL use the protocol's default port (443
                    // for https).
                    URL url = new URL(protocol, host, port == 0 ? -1 : port, file);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(encodeForm(params).getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    // status is set before the throw, so non-2xx replies reach onFail with the
                    // real code; a 404 gives onFail(404, IOException).
                    if (status < 200 || status > 299) {
                        connection.disconnect();
                        throw new IOException("HTTP " + status + " from " + url);
                    }
                    String body;
                    try (InputStream in = connection.getInputStream()) {
                        body = readAll(in);
                    }
                    connection.disconnect();
                    // onSuccess runs inside the try, so an exception thrown by the listener itself
                    // is also delivered to onFail.
                    listener.onSuccess(status, body, extra);
                } catch (Exception e) {
                    listener.onFail(status, e, extra);
                }
            }
        });
    }

    /**
     * Joins URL-encoded key=value pairs with '&', in the map's iteration order. A null value
     * yields "key=", and a null or empty map yields an empty body. For example, {a: "x y"} gives
     * "a=x+y".
     */
    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * The whole body is buffered before decoding, so a multi-byte UTF-8 character split across two
     * reads still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
