/*
 * Runs HTTP requests off the main thread and returns the answer as text. request hands each call
 * to a shared cached thread pool, where send opens the connection, writes any JSON body, checks
 * the status and reads the reply; the outcome is then posted to the main thread, so listeners may
 * touch the UI. Any failure, including an HTTP error status, reaches onError rather than
 * onResponse.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client: runs each request on a worker thread and answers on the main thread.
 */
public class NetworkClient {

    public interface ResponseListener {
        void onResponse(String body);
        void onError(Exception e);
    }

    /**
     * Static, so all client instances share one pool; a cached pool starts a new thread when none
     * is idle, so concurrent requests never wait on each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Listener callbacks are posted here, so they never run on the worker thread.
     */
    private final Handler mainHandler;

    public NetworkClient(Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** A GET when body is null, else a POST of the JSON body. */
    public void request(final String url, final String body, final ResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the worker thread for up to the connect and read timeouts.
                    final String response = send(url, body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private static String send(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 seconds to connect and, separately, 15 seconds for each read; a timeout throws
            // and reaches onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setRequestMethod("POST");
                // Needed before getOutputStream can send a body; without a body the connection
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status sends the request and waits for the reply headers.
            int code = connection.getResponseCode();
            // For example a 404 becomes "HTTP 404 for " plus the url; the error body is never
            // read.
            if (code >= 400)
                throw new Exception("HTTP " + code + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                return Utility.readText(in);
            }
        } finally {
            // Runs after both success and failure, so every request releases its connection.
            connection.disconnect();
        }
    }
}
