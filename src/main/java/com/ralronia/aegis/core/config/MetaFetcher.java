/*
 * Fetches a metadata document from a URL on a dedicated background HandlerThread and reports the
 * outcome to a MetaCallback on the thread that called start. start records the URL, request id,
 * user data and callback, then posts fetch to the worker. NetworkClient results travel through
 * notify methods that post to callbackHandler and check callback under the instance lock, so once
 * stop clears the callback, queued results are dropped. stop also quits the worker, after which
 * posts to it no longer run.
 */
package com.ralronia.aegis.core.config;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.http.ErrorCallback;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.http.ResponseCallback;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class MetaFetcher {

    /**
     * The host argument of each method carries the full URL passed to start, and randomUuid
     * carries the request id stored by start.
     */
    public interface MetaCallback {
        void onMetaReceived(Object userData, int code, String metaData, long elapsed, String host, String randomUuid);
        void onMetaNotReceived(Object userData, int errorCode, String message, Throwable throwable, String host, String randomUuid);
        /**
         * retryWithStream is always false when called from this class.
         */
        void onMetaUrlFailed(Object userData, int errorCode, String host, boolean retryWithStream, String message);
    }

    private final static String tag = "MF";
    private final Handler handler;
    private final HandlerThread thread;
    private Context context;
    private String url;
    private String requestId;
    private Object userData;
    private MetaCallback callback = null;
    private Handler callbackHandler; // the thread on which to call callbacks
    /**
     * Passed to NetworkClient in fetch; reports with code -1 and the exception message, which may
     * be null.
     */
    private final ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onError(String host, Exception exception) {
            notifyUrlFailed(-1, host, exception.getMessage());
        }
    };

    public MetaFetcher(Context context) {
        this.context = context;
        thread = new HandlerThread("MF");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized with the notify lambdas, so a delivery already holding the lock finishes first
     * and any later one sees a null callback.
     */
    public synchronized void stop() {
        callback = null;
        thread.quit();
    }

    /**
     * The lambda reads userData, url and requestId when it runs, not when posted, so a new start
     * before delivery reports the newer values.
     */
    private void notifyMetaReceived(final int code, final String metaData, final long elapsed) {
        callbackHandler.post(() -> {
            synchronized (MetaFetcher.this) {
                if (callback != null) {
                    callback.onMetaReceived(userData, code, metaData, elapsed, url, requestId);
                }
            }
        });
    }



    public synchronized void start(String url, final String requestId, Object userData, MetaCallback callback) {
        // Must be called on a thread with a Looper: on one without, myLooper returns null and the
        // Handler constructor throws NullPointerException.
        callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        // A null request id is replaced by the device locale tag from PlayerUtils.
        this.requestId = requestId != null ? requestId : PlayerUtils.getDeviceLocaleTag();
        this.userData = userData;
        this.callback = callback;

        // fetch runs on the worker thread; any RuntimeException it throws is reported as
        // not-received with code -1 instead of killing the worker.
        handler.post(() -> {
            try {
                fetch();
            } catch (RuntimeException e) {
                VdoUtils.logError(tag, Log.getStackTraceString(e));
                notifyMetaNotReceived(-1, null, e);
            }
        });
    }

    private void notifyMetaNotReceived(final int code, final String message, final Throwable throwable) {
        callbackHandler.post(() -> {
            synchronized (MetaFetcher.this) {
                if (callback != null) {
                    callback.onMetaNotReceived(userData, code, message, throwable, url, requestId);
                }
            }
        });
    }

    /**
     * Used both by errorHandler and by the IOException path of fetch.
     */
    private void notifyUrlFailed(final int errorCode, final String urlHost, final String message) {
        callbackHandler.post(() -> {
            synchronized (MetaFetcher.this) {
                if (callback != null) {
                    callback.onMetaUrlFailed(userData, errorCode, urlHost, false, message);
                }
            }
        });
    }



    private void fetch() {

        // A one-entry host list built from a fixed URL, handed to NetworkClient together with
        // errorHandler.
        List<String> trustedHosts = new ArrayList<>();
                trustedHosts.add(Uri.parse("https://api.example").getHost());


        // Taken before the client is created, so elapsed covers client setup and the whole
        // request.
        final long startTime = System.currentTimeMillis();
        NetworkClient client = new NetworkClient(context, trustedHosts, errorHandler);
        try {
            client.getAsync(new URL(url), new ResponseCallback() {

			    @Override
			    public void onResponse(final int code, final String result) {
                    // For example, a start at 1000 ms and a response at 1350 ms gives elapsed 350.
                    long elapsed = System.currentTimeMillis() - startTime;
                    notifyMetaReceived(code, result, elapsed);
                }

			    @Override
			    public void onErrorResponse(final int code, final String mbody) {
                    // A non-success status passes the response body as the message with a null
                    // throwable.
                    notifyMetaNotReceived(code, mbody, null);
                }

			    @Override
			    public void onFailure(IOException e) {
                    // Both notifications post to the same handler in this order, so the callback
                    // sees onMetaUrlFailed before onMetaNotReceived.
                    String msg = e.getMessage();
                    notifyUrlFailed(-1, url, msg);
                    notifyMetaNotReceived(-1, null, e);
                }
            });
        } catch (Throwable e) {
            Log.e(tag, Log.getStackTraceString(e));
            notifyMetaNotReceived(-1, null, e);
        }
    }


}
