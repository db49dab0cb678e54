/*
 * Wraps a MediaDrmCallback. In unwrapped mode key requests go straight to the delegate; in wrapped
 * mode each key request becomes a token posted to the license URL held in wrappedParams. The
 * wrapped path builds the token from the DRM challenge, an optional attestation and optional
 * encryption, checks the target host, and decrypts the response. It then reports the result to the
 * listener and returns the base64-decoded "license" field. Failures are turned into
 * DrmRequestException, tagged with request type, server code and a retryable flag, and wrapped in
 * MediaDrmCallbackException. LoadErrorPolicy reads that flag to stop retries.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.ralronia.aegis.core.config.ErrorKey;
import com.ralronia.aegis.core.crypto.LicenseCrypto;
import com.ralronia.aegis.core.integrity.AttestationResult;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.drm.TokenBuilder;
import com.ralronia.aegis.core.response.HttpResponse;
import com.ralronia.aegis.core.http.HttpMethod;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.tracking.AnalyticsSessionTracker;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRM callback that sends wrapped key requests to the license server.
 */
public class LicenseSessionFactory implements MediaDrmCallback {

    /**
     * Tags each failure as coming from device provisioning or from a key request.
     */
    enum DrmRequestType { PROVISION, KEY }

    /**
     * It extends IOException, so a load error policy can inspect it. The retryable flag, set by
     * the constructors below, decides whether LoadErrorPolicy allows a retry.
     */
    public static class DrmRequestException extends IOException {

        public final DrmRequestType type;  // provisioning or key
        public final int code;  // error code from the server response body
        public final String message;
        public final int subCode;  // HTTP status code
        public final boolean retryable;

        /**
         * With code -1 this counts as retryable.
         */
        DrmRequestException(DrmRequestType type, Throwable cause) {
            this(type, -1, null, -1, cause);
        }

        /**
         * Lets the caller set retryability directly; the SSL handshake path uses it to pass false.
         */
        DrmRequestException(DrmRequestType type, Throwable cause, boolean retry) {
            this(type, -1, null, -1, cause, retry);
        }

        DrmRequestException(DrmRequestType type, int code, String msg, int subCode,
                            Throwable cause) {
            super(cause);
            this.type = type;
            this.code = code;
            this.message = msg;
            this.subCode = subCode;
            // A positive server error code means the request is not retried. For example, a 403
            // body with code 2001 gives false, while a network failure with code -1 gives true.
            this.retryable = code <= 0;
        }

        DrmRequestException(DrmRequestType type, int code, String msg, int subCode,
                            Throwable cause, Boolean retryable) {
            super(cause);
            this.type = type;
            this.code = code;
            this.message = msg;
            this.subCode = subCode;
            this.retryable = retryable;
        }
    }

    /**
     * Used where no real request exists to describe: it carries an empty URI, no headers and 0
     * bytes loaded, with the failure as its cause.
     */
    private static MediaDrmCallbackException toDrmException(Throwable throwable) {
        Uri uri = Uri.EMPTY;
        return new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), uri,
                new HashMap<>(), 0, throwable);
    }

    public interface LicenseEventListener {
        void reportError(String sessionId, String errorMsg, int errorCode, boolean setScore);
        void reportLicense(boolean offline, String mediaId, String devId, String responseData, long reqTime, String sdkVersion);
    }

    private final DrmCallbackConfig protectionConfig;
    private final MediaDrmCallback delegate;
    private final String playbackToken;
    private final String wrappedParams;
    /**
     * Only read in requestLicense, where VdoUtils.extractHosts turns it into the host list given
     * to NetworkClient.
     */
    private final ArrayList cookies;

    private final String accountId;
    /**
     * When set, every key request fails at once with KeysExpiredException, before any network
     * call.
     */
    private final boolean keysExpired;
    private final boolean wrapped;
    private final String videoId;
    private final String  mediaId;
    private String sessionId = null;
    private final String deviceId;
    private final AnalyticsSessionTracker clientInfo;
    private final Context appContext;
    private final LicenseEventListener listener;
    private final String apiKey;

    public LicenseSessionFactory(Context context, String accountId, boolean keysExpired, boolean isWrapped,
                                 String playbackToken, String videoId, String mediaId,
                                 DrmCallbackConfig config, String wrappedParams, ArrayList cookies,
                                 MediaDrmCallback callback, LicenseEventListener listener,
                                 AnalyticsSessionTracker clientInfo, String apiKey) {

        // Wrapped mode cannot work without wrappedParams, because it is the URL key requests are
        // posted to.
        if (isWrapped && VdoUtils.isNullOrEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.appContext = context;
        this.accountId = accountId;
        this.keysExpired = keysExpired;

        this.wrappedParams = wrappedParams;
        this.cookies = cookies;
        this.wrapped = isWrapped;
        this.playbackToken = playbackToken;
        this.videoId = videoId;
        this.mediaId = mediaId;

        this.protectionConfig = config;
        this.delegate = callback;
        this.listener = listener;
        // This constructor has no device or session id; sessionId keeps its null default, and
        // reportLicense receives a null device id.
        this.deviceId = null;
        this.clientInfo = clientInfo;

        this.apiKey = apiKey;
    }

    public LicenseSessionFactory(Context context, String accountId, boolean keysExpired, boolean isWrapped,
                                 String playbackToken, String videoId, String mediaId,
                                 DrmCallbackConfig config, String wrappedParams, ArrayList cookies,
                                 MediaDrmCallback callback, LicenseEventListener listener,
                                 String sessionId, String deviceId,
                                 AnalyticsSessionTracker clientInfo, String apiKey) {

        if (isWrapped && VdoUtils.isNullOrEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.appContext = context;
        this.accountId = accountId;
        this.keysExpired = keysExpired;

        this.wrappedParams = wrappedParams;
        this.cookies = cookies;
        this.wrapped = isWrapped;
        this.playbackToken = playbackToken;
        this.videoId = videoId;
        this.mediaId = mediaId;

        this.protectionConfig = config;
        this.delegate = callback;
        this.listener = listener;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.clientInfo = clientInfo;

        this.apiKey = apiKey;
    }

    /**
     * Request the license
     * @param urlString url to send the request to
     * @param selector request body
     * @return the successful HttpResponse
     * @throws IOException when request fails
     */
    protected HttpResponse requestLicense(final String urlString, final String selector)
            throws IOException {
        List<String> validHosts = VdoUtils.extractHosts(cookies);
        URL url = new URL(urlString);
        if (url.getHost() != null) {
            // The host must end with the fixed suffix, leading dot included, so the bare suffix
            // domain without a subdomain is rejected before any request is sent.
            if (!url.getHost().endsWith(".video.example")) {
                throw new IOException("Invalid key request");
            }
        }

        NetworkClient client = new NetworkClient(appContext, validHosts, null, apiKey);
        // The token JSON is sent as a POST body with no extra headers.
        HttpResponse response = client.execute(url, HttpMethod.POST, new Headers.Builder().build(),
                selector, true);

        if (response.isSuccessful()) {
            // request successful
            return response;
        }

        // request failed, check httpBody for error code and message
        DrmRequestException drmError;
        Exception networkError = null;
        int code = -1;
        int subCode = response.getCode();
        String msg = null;
        String errorBody = null;
        // Only a 403 with a body is parsed for a server code and message. A known code replaces
        // the message with the provider's dictionary text, which can be null if the key is
        // missing. Any other failure keeps code -1, and so stays retryable, with the response's
        // exception as cause.
        if (response.getCode() == HttpURLConnection.HTTP_FORBIDDEN &&
                (errorBody = response.getMessage()) != null) {
            try {
                JSONObject errorJson = new JSONObject(errorBody);
                if (errorJson.has("code")) {
                    code = errorJson.getInt("code");
                }
                if (errorJson.has("message")) {
                    msg = errorJson.getString("message");
                }
                // A null provider leaves both maps empty, so the server's own message is kept.
                ErrorMessageProvider provider = ErrorMessageProvider.peekInstance();
                Map<Integer, ErrorKey> errorCodes = new HashMap<>();
                Map<String, String> dictionary = new HashMap<>();
                if(provider != null) {
                    errorCodes.putAll(provider.getErrorMessages());
                    dictionary = provider.getDictionary();
                }

                if (errorCodes.containsKey(code)){
                    ErrorKey errorKey = errorCodes.get(code);
                    msg = dictionary.get(errorKey.getKey());
                }

            } catch (JSONException | NullPointerException e) {
                // could not parse license error message
                networkError = e;
            }

        } else {
            networkError = response.getException();
        }
        drmError = new DrmRequestException(DrmRequestType.KEY, code, msg, subCode, networkError);
        throw drmError;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {

        if (keysExpired) {
            throw toDrmException(new KeysExpiredException());
        }

        try {
            // Delegate failures are MediaDrmCallbackException, which is an IOException, so the
            // catch below rewraps them as retryable KEY errors.
            if (!wrapped) {
                return delegate.executeKeyRequest(uuid, request);
            }

            // construct JSON request body "{ 'token': 'base64Token' }"
            JSONObject json = new JSONObject();

            AttestationResult attestation = null;
            // An attestation is built only for initial key requests, never renewals, and only when
            // token params are configured.
            if (this.protectionConfig != null
                    && request.getRequestType() != ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL) {
                boolean enableNewToken = protectionConfig.getTokenParams() != null
                        && !protectionConfig.getTokenParams().isEmpty();
                if (enableNewToken) {
                    attestation = new TokenBuilder(protectionConfig).build();
                }
            }

            LicenseCrypto crypto = null;
            // If encryption setup fails, even with an Error, crypto stays null and the request and
            // response go unencrypted.
            try {
                if (this.protectionConfig != null && this.protectionConfig.isEncryptionEnabled()) {
                    crypto = new LicenseCrypto(this.playbackToken);
                }
            } catch (Throwable e) {
                VdoUtils.logError("DrmCallback", Log.getStackTraceString(e));
            }

            byte[] challenge = request.getData();
            String base64 = VdoUtils.buildLicenseRequest(this.accountId, this.playbackToken, videoId, this.mediaId,
                    this.sessionId, attestation, challenge, clientInfo, crypto);
            json.put("token", base64);
            String selector = json.toString();

            // The decoded id is used only in the license report.
            String mId = VdoUtils.decodeVideoId(this.videoId);

            // The timing covers only the HTTP round trip, not decryption or parsing.
            long requestStartTime = System.currentTimeMillis();
            HttpResponse response = requestLicense(this.wrappedParams, selector);
            String responseData = response.getBody();
            String status = null;
            if (response.getHeaders() != null) {
                // The value of this header is passed to reportLicense as its last argument.
                status = response.getHeaders().get("vdo-version");
            }

            long requestEndTime = System.currentTimeMillis();
            long requestTime = requestEndTime - requestStartTime;

            String licenseData = responseData;
            if (crypto != null) {
                licenseData = VdoUtils.decryptLicense(responseData, crypto);
            }

            if (listener != null) {
                // The license is reported before JSON parsing, so it is reported even if the
                // "license" field is missing.
                listener.reportLicense(false, mId, this.deviceId, licenseData, requestTime, status);
            }

            JSONObject responseJson = new JSONObject(licenseData);
            String notb64 = responseJson.getString("license");
            // The decoded bytes are the license response returned to the DRM framework.
            return Base64.decode(notb64, Base64.NO_WRAP);
        } catch (DrmRequestException e) {
            String drmErrNotNull = e.message;
            // The listener hears only about errors with a non-empty message; the last argument is
            // true for renewal requests.
            if (listener != null && drmErrNotNull != null && !drmErrNotNull.isEmpty()) {
                listener.reportError(this.sessionId, e.message, e.code,
                        request.getRequestType() == ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL);
            }
            throw toDrmException(e);

        } catch (IOException | JSONException e) {
            // A failed SSL handshake is marked not retryable; other IO and JSON failures keep code
            // -1 and stay retryable.
            if (e instanceof SSLHandshakeException) {
                throw toDrmException(new DrmRequestException(DrmRequestType.KEY, e, false));
            } else {
                throw toDrmException(new DrmRequestException(DrmRequestType.KEY, e));
            }
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        // Provisioning always goes to the delegate, whether or not the session is wrapped or its
        // keys have expired. The rewrap keeps the original request details and adds the PROVISION
        // tag.
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            DrmRequestException drmError = new DrmRequestException(DrmRequestType.PROVISION, e);
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects,
                    e.responseHeaders, e.bytesLoaded, drmError);
        } catch (Exception e) {
            throw toDrmException(new DrmRequestException(DrmRequestType.PROVISION, e));
        }
    }

    /**
     * Returns C.TIME_UNSET, meaning no retry, only for a DrmRequestException marked not retryable;
     * every other error uses the default delay.
     */
    public static final class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            IOException exception = loadErrorInfo.exception;
            if (exception instanceof DrmRequestException && !((DrmRequestException) exception).retryable) {
                return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

}
