/*
 * Each post starts a new thread that runs the request through the stack from HttpStackFactory and
 * then posts the outcome to a Handler on the main looper. The listener therefore runs on the main
 * thread, not on the worker.
 */
package com.ralvelix.umarksdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.ralvelix.umarksdk.asynchttpstack.base.Request;
import com.ralvelix.umarksdk.asynchttpstack.base.Response;
import com.ralvelix.umarksdk.asynchttpstack.httpstacks.HttpStackFactory;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Posts a form to the SDK's servers on a worker thread and answers the listener on the main
 * thread.
 */
public class HttpUtils {

    public interface RequestListener {
        void success(String response);

        void fail(String error);
    }

    public static void post(String url, Map<String, String> params,
            final RequestListener listener) {
        final Request<String> request = new Request<String>(url, params);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final Response response = HttpStackFactory.createHttpStack()
                        .performRequest(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response becomes "network error". Any status but 200, other 2xx
                        // codes included, becomes "HTTP " plus the code, e.g. "HTTP 404".
                        if (response == null) {
                            listener.fail("network error");
                        } else if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                            listener.fail("HTTP " + response.getStatusCode());
                        } else {
                            listener.success(response.getBody());
                        }
                    }
                });
            }
        }.start();
    }
}
