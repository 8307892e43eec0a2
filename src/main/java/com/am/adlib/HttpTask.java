/*
 * Runs each HTTP exchange on a new thread and hands the outcome back on the main looper. A 200
 * reply's body goes to onResponse and anything else to onError. Subclasses issue get or post from
 * start, and post sends the entity with its content type. Each call starts its own thread, so
 * several requests from one task can finish in any order.
 */
package com.am.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * Base of the library's HTTP requests: the exchange runs off the main thread,
 * its outcome comes back on the main thread.
 */
abstract class HttpTask {
    protected Context context;
    /**
     * Bound to the main looper, so the callbacks run on the main thread whichever thread started
     * the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    HttpTask(Context context) {
        this.context = context;
    }

    public abstract void start();

    protected abstract void onResponse(String body);

    protected abstract void onError();

    protected abstract void onEmpty();

    /**
     * Routes to the subclass's onEmpty hook, not to onError.
     */
    protected final void fail() {
        onEmpty();
    }

    protected final void get(String url) {
        execute(url, null);
    }

    protected final void post(String url, HttpEntity entity) {
        execute(url, entity);
    }

    private void execute(final String url, final HttpEntity entity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = exchange(url, entity);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null body covers both a non-200 status and any exception, so onError
                        // cannot tell them apart; an empty 200 reply reaches onResponse as "".
                        if (body == null) {
                            onError();
                        } else {
                            onResponse(body);
                        }
                    }
                });
            }
        }).start();
    }

    private static String exchange(String url, HttpEntity entity) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only a non-null entity switches the request to POST with a body; otherwise the
            // connection keeps its default GET.
            if (entity != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // An entity without a content type throws here, which the catch turns into null
                // and so into onError.
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                final OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // Any other status, even another 2xx such as 204, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is buffered in memory, 4096 bytes per read.
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
