package com.ralronia.aegis.core.session;

import java.net.MalformedURLException;

/**
 * Transport for session payloads. The URL form is checked before sending, and close releases the
 * channel. onFailure runs when an update is not accepted.
 */
interface SessionCallback {
    void sendRequest(String url, String body, Runnable onFailure) throws MalformedURLException;

    void sendRequestWithCallback(String url, String body, SessionFactory.SessionIdCallback callback) throws MalformedURLException;

    void close();
}
