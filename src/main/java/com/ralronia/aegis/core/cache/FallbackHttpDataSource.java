/*
 * Reads media data for one request at a time through one of three delegates chosen in open by URI
 * scheme. http and https go to a Cronet source when one could be built and otherwise to OkHttp;
 * every other scheme goes to a file source. A Cronet open that fails with a connection-level error
 * is retried once on OkHttp with the same DataSpec. open records the delegate that succeeded, and
 * read, close, getUri and getResponseHeaders all forward to it, so open must succeed before read
 * is called.
 */
package com.ralronia.aegis.core.cache;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import okhttp3.JavaNetCookieJar;
import com.ralronia.aegis.core.util.CookieUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.chromium.net.CronetEngine;

// Uses Cronet for http(s) and falls back to OkHttp on network-related Cronet failures;
// other URIs are read from files
public class FallbackHttpDataSource extends BaseDataSource {

    private final OkHttpDataSource okHttpSource;
    private HttpDataSource cronetSource;
    /**
     * Assigned only after a delegate's open returns, so a failed open leaves the previous delegate
     * in place; null until the first success.
     */
    private DataSource currentSource;

    private final FileDataSource fileSource;

    // One single-thread executor, shared by every instance, is handed to the Cronet sources.
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Holds the scheme of the most recent open, which is null for a URI without one.
     */
    String scheme;

    public FallbackHttpDataSource(@Nullable String userAgent, CronetEngine cronetEngine) {
        super(/* isNetwork= */ false);
        // Reuses the process-wide default CookieHandler, so OkHttp shares its cookies.
        CookieHandler defaultCookieHandler = CookieHandler.getDefault();
        // A CookieManager built here is not installed as the default, so each instance created
        // without a default handler keeps its own cookie store.
        CookieHandler cookieHandler = defaultCookieHandler != null
                ? defaultCookieHandler : createCookieManager();

        // OkHttp Client
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieHandler))
                .retryOnConnectionFailure(true)
                .protocols(List.of(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .build();

        // Cronet Source
        try {
            // A null engine, or a factory that throws anything including an Error, leaves
            // cronetSource null, and open then sends all http and https traffic to OkHttp.
            if (cronetEngine != null) {
                // The user agent is applied only to the OkHttp source; the Cronet source is built
                // here without one.
                cronetSource = new CronetDataSource.Factory(cronetEngine, executorService).createDataSource();
            }
            else {
                cronetSource = null;
            }
        }
        catch (Throwable error) {
            cronetSource = null;
        }

        // OkHttpSource
        okHttpSource = new OkHttpDataSource.Factory(client).setUserAgent(userAgent).createDataSource();

        fileSource = new FileDataSource.Factory().createDataSource();
    }

    private CookieManager createCookieManager() {
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER stores a cookie only when its domain matches the host that sent
        // it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        return cookieManager;
    }

    @Override
    public void close() throws IOException {
        if (currentSource != null) {
            currentSource.close();
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (currentSource == null) {
            // Before any successful open there are no headers, so a new empty map is returned
            // instead of null.
            return new HashMap<>();
        }
        return currentSource.getResponseHeaders();
    }

    @Nullable
    @Override
    public Uri getUri() {
        return currentSource != null
                ? currentSource.getUri()
                : null;
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException {
        scheme = dataSpec.uri.getScheme();
        DataSource selectedSource;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (cronetSource == null) {
                selectedSource = okHttpSource;
                long length = okHttpSource.open(dataSpec);
                currentSource = selectedSource;
                return length;
            }
            // Try Cronet
            try {
                String incomingUrl = dataSpec.uri.toString();
                String urlCookie = CookieUtils.buildCookieHeader(incomingUrl);
                // The one Cronet delegate is reused across opens, so its cookie header is reset on
                // every open; clearing it when the URL has no cookies stops the previous URL's
                // cookies from being sent.
                if (!urlCookie.isEmpty()) {
                    cronetSource.setRequestProperty("cookie", urlCookie);
                } else {
                    cronetSource.clearRequestProperty("cookie");
                }
                selectedSource = cronetSource;
                long length = cronetSource.open(dataSpec);
                currentSource = selectedSource;
                return length;
            }
            // If Cronet fails with a fallback error, try OkHttp
            catch (Exception e) {
                // Only errors accepted by isFallbackError lead to a single OkHttp attempt; if that
                // attempt also fails, OkHttp's exception, not Cronet's, reaches the caller.
                if (isFallbackError(e)) {
                    selectedSource = okHttpSource;
                    long length = okHttpSource.open(dataSpec);
                    currentSource = selectedSource;
                    return length;
                } else {
                    throw e;
                }
            }
        } else {
            selectedSource = fileSource;
            long length = fileSource.open(dataSpec);
            currentSource = selectedSource;
            return length;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Throws NullPointerException if no open has succeeded yet.
        return currentSource.read(buffer, offset, readLength);
    }

    private boolean isFallbackError(Exception exception) {
        Throwable error = exception;
        // Unwraps one level: for an OpenException the cause is tested instead, so an OpenException
        // caused by UnknownHostException returns true, while one with a null cause fails every
        // check below and returns false.
        if (error instanceof CronetDataSource.OpenException) {
            error = error.getCause();
        }
        // Fallback cases:
        // Protocol Error
        // SSL Handshake Exception
        // Exception with message containing "cronet"
        // SocketTimeoutException
        // ConnectionException
        // UnknownHostException
        if (error instanceof ProtocolException) {
            return true;
        }
        if (error instanceof SSLHandshakeException) {
            return true;
        }
        // Matches only the exact substrings "Cronet" and "cronet" in the tested throwable's own
        // message, not in deeper causes.
        if (error != null && error.getMessage() != null && (error.getMessage().contains("Cronet") || error.getMessage().contains("cronet"))) {
            return true;
        }
        if (error instanceof SocketTimeoutException) {
            return true;
        }
        if (error instanceof ConnectException) {
            return true;
        }
        if (error instanceof UnknownHostException) {
            return true;
        }
        // Anything else, such as an HttpDataSourceException that is not an OpenException and whose
        // message lacks those substrings, is rethrown by open without trying OkHttp.
        return false;
    }

    /**
     * Each createDataSource call builds a new OkHttp client and new sources. The CronetEngine and
     * the Cronet executor are shared.
     */
    public static final class Factory implements DataSource.Factory {

        private final CronetEngine cronetEngine;
        private String userAgent;

        public Factory(CronetEngine cronetEngine) {
            this.cronetEngine = cronetEngine;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public FallbackHttpDataSource createDataSource() {
            // userAgent is read at creation time, so setUserAgent affects only sources created
            // afterwards.
            return new FallbackHttpDataSource(userAgent, cronetEngine);
        }
    }
}
