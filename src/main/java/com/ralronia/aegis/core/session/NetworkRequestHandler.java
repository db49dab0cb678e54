/*
 * Runs session HTTP requests one at a time on its own handler thread. sendRequestWithCallback and
 * sendRequest build the URL on the calling thread, wrap it with the body in a PendingRequest and
 * post it as a PUT or PATCH message; handleMessage then performs the request through
 * NetworkClient. A PUT parses the 'session' member of the response and passes it, or null, to the
 * callback; a PATCH only logs and reports failure through its onFailure runnable. close stops the
 * thread once messages that are already due have been handled.
 */
package com.ralronia.aegis.core.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralronia.aegis.core.http.HttpMethod;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.response.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkRequestHandler implements SessionCallback, Handler.Callback {

    private final NetworkClient networkClient;
    private final HandlerThread networkThread;
    private final Handler handler;

    /**
     * An empty header set, built once and sent with every request.
     */
    private Headers headers = new Headers.Builder().build();

    NetworkRequestHandler() {
        // setup dispatcher thread
        networkClient = new NetworkClient();
        networkThread = new HandlerThread("DefaultRH:NetworkThread");
        networkThread.start();
        // Passing this as the callback routes messages to handleMessage on the network thread, so
        // requests never run on the caller's thread.
        handler = new Handler(networkThread.getLooper(), this);
    }

    @Override
    public void sendRequest(String url, String body, Runnable onFailure) throws MalformedURLException {
        // A malformed URL throws here, before anything is queued.
        URL uri = new URL(url);
        PendingRequest pendingRequest = new PendingRequest(uri, body, null);
        // onFailure is set after construction because the constructor only takes the PUT callback;
        // it stays null for PUTs.
        pendingRequest.onFailure = onFailure;
        handler.obtainMessage(MSG_PATCH, pendingRequest).sendToTarget();
    }

    @Override
    public void sendRequestWithCallback(String url, String body,
                                        SessionFactory.SessionIdCallback callback)
            throws MalformedURLException {
        URL uri = new URL(url);
        PendingRequest pendingRequest = new PendingRequest(uri, body, callback);
        handler.obtainMessage(MSG_PUT, pendingRequest).sendToTarget();
    }

    @Override
    public void close() {
        // Messages already due, such as a final PATCH that was just posted, still run before the
        // thread ends.
        networkThread.quitSafely();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for an unknown code lets the Handler fall back to its own handleMessage.
        switch (msg.what) {
            case MSG_PUT:
                PendingRequest pendingRequest = (PendingRequest) msg.obj;
                executePut(pendingRequest.url, pendingRequest.body, pendingRequest.callback);
                return true;
            case MSG_PATCH:
                pendingRequest = (PendingRequest) msg.obj;
                executePatch(pendingRequest.url, pendingRequest.body, pendingRequest.onFailure);
                return true;
            default:
                return false;
        }
    }

    /**
     * The callback receives the parsed id on success, and null when the response is unsuccessful
     * or the body fails JSON parsing or has no 'session' member.
     */
    private void executePut(URL url, String data, SessionFactory.SessionIdCallback callback) {
        HttpResponse response = networkClient.request(url, HttpMethod.PUT, headers, data);

        // return if unsuccessful
        if (!response.isSuccessful()) {
            if (response.getException() != null) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(response.getException()));
            }
            notifyCallback(null, callback);
            return;
        }

        // parse session Id and notify callback
        try {
            // Example: a body of {"session":"abc"} passes 'abc' to the callback.
            String sessionId = parseSessionId(response.getBody());
            notifyCallback(sessionId, callback);
        } catch (JSONException ex) {
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(ex));
            notifyCallback(null, callback);
        }
    }

    /**
     * A failed update is logged and reported to onFailure; its data is not resent.
     */
    private void executePatch(URL url, String data, Runnable onFailure) {
        // Any exception is logged even when the response counts as successful; onFailure runs only
        // for an unsuccessful response.
        HttpResponse response = networkClient.request(url, HttpMethod.PATCH, headers, data);
        if (response.getException() != null) {
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(response.getException()));
        }
        if (!response.isSuccessful() && onFailure != null) {
            onFailure.run();
        }
    }

    /**
     * Catches whatever the callback throws so it cannot escape into the network thread's looper
     * and end that thread.
     */
    private void notifyCallback(String sessionId, SessionFactory.SessionIdCallback callback) {
        try {
            callback.onSessionId(sessionId);
        } catch (Exception e) {
            DeviceInfo.logInfo(TAG, "init callback failure " + Log.getStackTraceString(e));
        }
    }

    private String parseSessionId(String responseData) throws JSONException {
        JSONObject obj = new JSONObject(responseData);
        return obj.getString("session");
    }

    /**
     * Message payload: callback is set only for PUTs and onFailure only for PATCHes.
     */
    private static class PendingRequest {
        URL url;
        String body;
        SessionFactory.SessionIdCallback callback;
        Runnable onFailure;

        PendingRequest(URL url, String body, SessionFactory.SessionIdCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }
    }

    /**
     * Message codes that handleMessage dispatches on.
     */
    private static final int MSG_PUT = 1;
    private static final int MSG_PATCH = 2;
    private static final String TAG = "DefaultRH";
}
