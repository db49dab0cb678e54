package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.download2.OptionsFetcher;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * for fetching download options for a video.
 */

public final class OptionsDownloader {

    public interface Callback {

        /**
         * callback on successful receipt of options
         *
         * @param options download options
         */

        void onOptionsReceived(DownloadOptions options);

        /**
         * callback on failure to fetch options. This may be because the supplied {@code otp, playbackInfo} was invalid,
         * or due to network error etc.
         *
         * @param errorDescription description of the error
         *
         */

        void onOptionsNotReceived(ErrorDescription errorDescription);
    }

    private final Context context;
    private String videoId;
    private String playbackInfo;
    private String otp;
    private String playerId;
    private String locale = "en";
    private MetaFetcher metaLoader;
    private OptionsFetcher optionsFetcher;
    private Callback callback;

    public OptionsDownloader(Context context) {
        this.context = context;
    }

    /**
     * cancels ongoing options fetch process
     */
    public void cancel() {
        this.callback = null;
        if (metaLoader != null) {
            metaLoader.stop();
        }
        if (optionsFetcher != null) {
            this.optionsFetcher.cancel();
        }
    }

    /**
     * fetches options for the given {@code videoId}, {@code playerId} and {@code otp, playbackInfo} video credentials.
     * Please note that {@code otp, playbackInfo} are valid for one use only, hence should be obtained from the server every time this is called.
     *
     * @param otp          otp from server
     * @param playbackInfo playbackInfo from server
     * @param playerId     playerId to use for download.
     *                     If null or empty, default player's UI configuration will be used.
     * @param callback     receive options on this callback
     * @throws IllegalArgumentException if the playbackinfo is malformed
     * @see #downloadOptionsWithToken(String, String, String, Callback)
     */
    public void downloadOptionsWithOtp(
            String otp, String playbackInfo, String playerId, Callback callback)
            throws IllegalArgumentException {
        // The video id is taken from playbackInfo rather than passed in, so a malformed
        // playbackInfo is rejected here, before any network request.
        String videoId;
        try {
            videoId = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        // The locale passed on is the current field value, "en" unless an earlier call with an
        // explicit locale changed it; loadOptions writes it back unchanged.
        loadOptions(otp, videoId, playbackInfo, playerId, locale, callback);
    }

    /**
     * fetches options for given {@code videoId}, {@code playerId} and {@code otp} credentials.
     * This uses an encoded {@code otp} thus avoiding the need to obtain {@code playbackInfo} from server.
     * Please note that {@code otp, playbackInfo} are valid for one use only, hence a fresh {@code otp} should be obtained from the server every time this is called.
     *
     * @param otp      otp from server
     * @param videoId      videoId
     * @param playerId     playerId to use for download.
     *                     If null or empty, default player's UI configuration will be used.
     * @param callback     receive options on this callback
     * @throws IllegalArgumentException if the videoId is invalid
     * @see #downloadOptionsWithOtp(String, String, String, Callback)
     */
    public void downloadOptionsWithToken(
            String otp, String videoId, String playerId, Callback callback)
            throws IllegalArgumentException {
        String playbackInfo;
        try {
            // The token variant builds playbackInfo from the videoId, so both entry points hand
            // loadOptions the same pair of values.
            playbackInfo = VdoUtils.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        loadOptions(otp, videoId, playbackInfo, playerId, locale, callback);
    }

    /**
     * Each call overwrites all request state, so starting a new fetch replaces any earlier one on
     * this instance. The fields are later read by metaListener and the protected-meta retry.
     */
    private void loadOptions(String otp, String videoId, String playbackInfo, String playerId, String locale, Callback callback) {
        this.otp = otp;
        this.callback = callback;
        this.playerId = playerId;
        this.playbackInfo = playbackInfo;
        this.locale = locale;
        this.videoId = videoId;
        // Every fetch tries the protected meta path first; the normal path is only used as a retry
        // from metaListener.
        requestMeta(videoId, playerId, "/api/meta/o/");
    }

    /**
     * fetches options for the given {@code videoId, playerId, otp, playbackInfo} video credentials.
     * Please note that {@code otp, playbackInfo} are valid for one use only, hence should be obtained from the server every time this is called.
     *
     * @param otp          otp generated from server
     * @param playbackInfo playbackInfo generated from server
     * @param playerId     playerId to use for download.
     *                     If null or empty, default player's UI configuration will be used.
     * @param locale       locale string for localizing ui strings
     * @param callback     receive options on this callback
     * @throws IllegalArgumentException if the playbackinfo is malformed
     */
    public void downloadOptionsWithOtp(String otp, String playbackInfo, String playerId, String locale, Callback callback)
            throws IllegalArgumentException {
        String videoId;
        try {
            videoId = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        loadOptions(otp, videoId, playbackInfo, playerId, locale, callback);
    }

    /**
     * fetches options for the given {@code videoId, playerId} and {@code otp} credentials.
     * This uses an encoded {@code otp, playbackInfo} thus avoiding the need to obtain the same from server.
     * Please note that {@code otp, playbackInfo} are valid for one use only, hence should be obtained from the server every time this is called.
     *
     * @param otp      otp generated from server
     * @param videoId      videoId
     * @param playerId     playerId used to initialize the player.
     *                     If null or empty, default player's UI configuration will be used.
     * @param locale       locale string for localizing ui strings
     * @param callback     receive options on this callback
     * @throws IllegalArgumentException if the videoId is invalid
     */
    public void downloadOptionsWithToken(
            String otp, String videoId, String playerId, String locale, Callback callback)
            throws IllegalArgumentException {
        String playbackInfo;
        try {
            playbackInfo = VdoUtils.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        loadOptions(otp, videoId, playbackInfo, playerId, locale, callback);
    }

    /* request meta info for given videoId */
    private void requestMeta(String videoId, String playerId, String protectedMetaUrlPath) {
        // The host is fixed here; only the path varies, so the protected and normal meta endpoints
        // differ by path alone, and onMetaReceived tells them apart by looking for "/api/meta/o/"
        // in the returned url.
        String domain = "https://dev.ralronia.com";
        // An earlier loader is stopped before being replaced, so a late response from it does not
        // start a second options fetch.
        if (metaLoader != null) {
            metaLoader.stop();
        }
        MetaFetcher loader = new MetaFetcher(context);
        metaLoader = loader;

        // ensure meta loading from main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The loader is started on the main thread; the url is built inside the posted task and
        // uses the locale field as it stands when the task runs. The task starts the loader made
        // for this request, which does not fetch once stopped.
        mainHandler.post(() -> {
            // request the meta url and pass meta callback to the loader
            String metaUrl = domain + protectedMetaUrlPath + videoId;
            // A null or empty playerId leaves out the player segment, so the default player
            // configuration applies.
            if (playerId != null && !playerId.isEmpty()) {
                metaUrl += "/player/" + playerId;
            }
            loader.start(metaUrl, locale, new Object(), metaListener);
        });
    }

    /* meta callback passed to the loader wrapping info callback */
    private final MetaFetcher.MetaCallback metaListener = new MetaFetcher.MetaCallback() {
        @Override
        public void onMetaReceived(Object userData, final int requestCode, String metadata, long serverTimeMillis, String url, String language) {
            // determine whether meta is from protected api or normal api
            boolean isProtected = url.contains("/api/meta/o/");
            boolean discard = false;
            if (isProtected) {
                try {
                    LicenseValidator container = new LicenseValidator(metadata);
                    // Meta is usable when it lists at least one primary, secondary or fallback
                    // asset; primary assets may be null, while secondary and fallback are
                    // dereferenced directly.
                    boolean noAssets = true;
                    if ((container.getChapters(new ArrayList()) != null && !container.getChapters(new ArrayList()).isEmpty()) ||
                            !container.getCaptions(new ArrayList()).isEmpty()) {
                        noAssets = false;
                    } else if (!container.getPosters().isEmpty()) {
                        noAssets = false;
                    }
                    if (noAssets) {
                        discard = true;
                    }
                } catch (MetadataException ignored) {
                    discard = true;
                }
                // Protected meta that has no assets or fails to parse is recorded and fetched
                // again from the normal path; the options fetch runs only on meta that passed this
                // check or came from the normal path.
                if (discard) {
                    // invalid meta, retry from normal api
                    DownloadSessionManager.getInstance()
                            .recordInvalidMeta(videoId, "protectedMetaParseError", metadata);
                    requestMeta(videoId, playerId, "/api/meta/");
                    return;
                }
            }
            // success invoke callback
            if (optionsFetcher != null) {
                optionsFetcher.cancel();
            }
            optionsFetcher = new OptionsFetcher();
            // The callback captured here is the one in the field at this moment; cancel() clears
            // the field, but a fetcher started before that keeps its own reference.
            optionsFetcher.fetch(context, playbackInfo, otp, metadata, playerId, language, callback);
        }

        @Override
        public void onMetaUrlFailed(Object userData, int responseCode, String responseMessage, boolean canRetry, String failedUrl) {
            // This only records the failure; the caller is not notified from here.
            DownloadSessionManager.getInstance().recordMetaFailure(
                    videoId, responseCode, responseMessage,
                    canRetry, failedUrl);
        }

        @Override
        public void onMetaNotReceived(Object userData, final int responseCode, String responseData, Throwable throwable, String requestUrl, String language) {
            int errorCode;
            String errorMessage = null;
            // 4xx responses prefer the server's own error code and message; the defaults are 5135
            // for 404 and 5127 for other 4xx. For example, a 403 whose body has no code yields
            // 5127 with the message from ErrorMessages.
            if (responseCode >= 400 && responseCode < 500) {
                // read error code from the response
                Pair<Integer, String> parsedResponse = VdoUtils.parseErrorResponse(responseData);
                if (responseCode == 404) {
                    errorCode = 5135;
                } else {
                    errorCode = 5127;
                }
                if (parsedResponse.first != null) {
                    errorCode = parsedResponse.first;
                }
                errorMessage = parsedResponse.second;
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5128;
            } else if (throwable instanceof IOException) {
                errorCode = 5129;
            } else {
                errorCode = 5126;
            }
            // An empty message from the server is treated like a missing one.
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = ErrorMessages.messageFor(errorCode);
            }
            ErrorDescription errorDescription = new ErrorDescription(errorCode, errorMessage, responseCode);
            notifyError(errorDescription);
        }
    };

    private void notifyError(ErrorDescription errorDescription) {
        // The field is read once into a local, so a cancel() that clears it between the null check
        // and the call cannot cause a null dereference.
        Callback callback = this.callback;
        if (callback != null) {
            callback.onOptionsNotReceived(errorDescription);
        }
    }
}
