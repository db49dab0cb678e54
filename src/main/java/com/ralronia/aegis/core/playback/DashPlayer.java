/*
 * Prepares and plays Widevine-protected DASH streams on top of BasePlayer, either streamed online
 * or from a finished download. prepareSession reads the token through LicenseValidator and fills
 * in the manifest URL, the license URL and the playback key. For downloads with a stored license
 * it also fills in the offline key set id, then posts either MSG_LOAD_ERROR or MSG_START_PLAYBACK
 * to the handler. buildMediaItem later turns that state into a Media3 MediaItem with a DRM
 * configuration, whose headers carry the session's credentials, plus VTT subtitle tracks.
 * toPlaybackError and its helpers map Media3, MediaDrm, MediaCodec and HTTP failures to numeric
 * PlaybackError codes with logged details, and stop clears the per-session fields.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.telemetry.TelemetryInitializer;
import com.ralronia.aegis.core.util.MpdUtils;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.core.session.PlaybackSessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays DASH content protected with Widevine DRM, for both online and offline playback,
 * and maps playback failures to player errors.
 */
public final class DashPlayer extends BasePlayer {

    /**
     * One manager is shared by every instance, and it becomes the process-wide default cookie
     * handler only when none is set yet. ACCEPT_ORIGINAL_SERVER accepts a cookie only when its
     * domain matches the host that sent it.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Holds the remote manifest URL when streaming. For offline playback with a stored license it
     * holds the local file path read from the download metadata's "ext_manf". For offline playback
     * with an online license it is empty.
     */
    private String manifestUrl;
    /**
     * License server URL. Streaming and offline playback with an online license cut any "/wv"
     * suffix off through stripWvSuffix; offline playback with a stored license keeps the token
     * value unchanged.
     */
    private String licenseUrl;
    /**
     * Key set id of the stored offline license, decoded from base64. It is only set for offline
     * playback without an online license and is passed to both OfflineLicenseHelper and the
     * offline DRM configuration.
     */
    private byte[] offlineKeySetId;

    /**
     * Download request of an offline session; buildMediaItem reuses its own MediaItem and its
     * caption files.
     */
    private DownloadRequest downloadRequest;

    public DashPlayer(
            Context context,
            Player exoPlayer, // application player instance to be hosted
            SurfaceView surfaceView,
            AnalyticsSession analyticsSession
    ) {
        super(context, exoPlayer, surfaceView, analyticsSession);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void prepareSession(PlayerApi.SessionConfig sessionConfig) {
        String drmToken;
        try {
            // The session metadata is the token. The validator built from it is kept in
            // mediaSource and later supplies the manifest, captions, fallback license servers, the
            // hardware attestation flag and the player options.
            final String otvToken = sessionConfig.metadata;
            mediaSource = new LicenseValidator(otvToken);
            // Title, description and duration are cached first, so they stay set even when the
            // caption step below fails.
            cacheStreamInfo(mediaSource);

            // Caption failures are only logged, so a stream whose captions cannot be read still
            // plays. Captions are fetched only when streaming; offline captions come from the
            // download request in buildMediaItem.
            try {
                captionList.clear();
                if (sessionConfig.playbackMode.isStreaming()) {
                    mediaSource.getCaptions(captionList);
                }
            } catch (Exception e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }

            if (sessionConfig.playbackMode.isStreaming()) {
                manifestUrl = mediaSource.getDashManifest();
            }

            // Any failure in this block, including reading the license servers, posts error 3100
            // and returns, so none of the fields below are assigned.
            drmToken = mediaSource.getLicenseServers();
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            String message = ErrorMessages.messageFor(3100);
            ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(3100, message, errDetail))
                    .sendToTarget();
            return; // don't continue preparing if license info retrieval fails
        }

        // There are three cases: offline with an online license, offline with a stored license,
        // and streaming. With an online license the manifest stays empty and no key set id is
        // read. With a stored license both the manifest path ("ext_manf") and the key set id
        // ("ext_k") come from the download metadata JSON.
        if (sessionConfig.playbackMode.isOffline()) {
            try {
                playbackKey = sessionConfig.initParams.mediaId;
                licenseUrl = sessionConfig.playbackMode.usesOnlineLicense() ? stripWvSuffix(drmToken) : drmToken;
                manifestUrl = sessionConfig.playbackMode.usesOnlineLicense() ? "" : new JSONObject(sessionConfig.downloadMetadata).getString("ext_manf");
                if (sessionConfig.download != null) {
                    downloadRequest = sessionConfig.download.request;
                }
                if (!sessionConfig.playbackMode.usesOnlineLicense()) {
                    offlineKeySetId = Base64.decode(new JSONObject(sessionConfig.downloadMetadata).getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) { // JSON/base64 errors reading the download metadata
                // A null downloadMetadata or download shows up as NullPointerException and takes
                // the same 4101 path as malformed JSON or base64, leaving playback unprepared.
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
                String message = ErrorMessages.messageFor(4101);
                ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
                handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(4101, message, errDetail))
                        .sendToTarget();
                return;
            }
        } else {
            try {
                // Streaming derives the playback key from playbackInfo instead of mediaId. A
                // decoding failure posts the same 4101 as the offline metadata failures.
                playbackKey = VdoUtils.decodeVideoId(sessionConfig.initParams.playbackInfo);
                licenseUrl = stripWvSuffix(drmToken);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
                String message = ErrorMessages.messageFor(4101);
                ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
                handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(4101, message, errDetail))
                        .sendToTarget();
                return;
            }
        }

        // Both values are logged after every branch, so an offline session with an online license
        // logs an empty manifest.
        VdoUtils.logInfo("VdoDash", "[" + manifestUrl + ", " + licenseUrl + "]");

        // media info object for the current playback
        currentMedia = new MediaInfo(
                sessionConfig.playbackMode.isOffline() ? 2 : 1,
                playbackKey,
                mediaTitle,
                mediaDescription,
                duration
        );

        // Installing the handler before playback lets later HttpURLConnection-based requests, such
        // as those of DefaultHttpDataSource, keep their cookies in the shared manager.
        installCookieHandler();
        String scrubbingPreviewUrl = "";
        // The scrubbing preview URL is only looked up for downloads. If building the options fails
        // for any reason, a default PlayerOption is used so preparation still ends with
        // MSG_START_PLAYBACK.
        try {
            if (sessionConfig.download != null) {
                scrubbingPreviewUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(sessionConfig.download);
            }
            playerOption = mediaSource.toPlayerOption(sessionConfig.initParams.mediaId, sessionConfig.initParams.configMap, scrubbingPreviewUrl);
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }

        // notify the main thread that preparation is done
        handler.obtainMessage(MSG_START_PLAYBACK).sendToTarget();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        // Returns the options assigned in prepareSession: those built by the validator, or the
        // default instance when building them failed.
        return playerOption;
    }

    @Override
    protected void prepareOffline() {
        // Both values stay -1 when the helper cannot be built or the query throws, and the -1
        // values are still reported below.
        long licRemSec = -1, playbackDurRemSec = -1;
        OfflineLicenseHelper licenseHelper = null;
        try {
            licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"),
                    new DrmSessionEventListener.EventDispatcher()
            );

            // Media3 returns the remaining license duration and the remaining playback duration,
            // in seconds, for the stored key set.
            Pair<Long, Long> licRemainSecs = licenseHelper.getLicenseDurationRemainingSec(offlineKeySetId);
            licRemSec = licRemainSecs.first;
            playbackDurRemSec = licRemainSecs.second;
            VdoUtils.logInfo("VdoDash", "lic rem " + licRemSec + ", playback " + playbackDurRemSec);
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
        } finally {
            // The helper is released in finally, so its DRM resources are freed on success and on
            // failure alike.
            if (licenseHelper != null) licenseHelper.release();
        }
        try {
            // Reporting has its own try so an analytics failure cannot escape prepareOffline.
            AnalyticsHelper.reportLicenseDuration(logger, licRemSec, playbackDurRemSec);
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // The fields are cleared after the base stop, so a following session cannot reuse this
        // session's URLs, key set id or download request.
        super.stop();
        manifestUrl = null;
        licenseUrl = null;
        offlineKeySetId = null;
        downloadRequest = null;
    }

    @Override
    protected MediaItem buildMediaItem(Handler eventHandler, String userAgent, PlayerUtils.DrmSecurityLevel securityLevel) {
        // Offline manifests are local file paths and need a file Uri, while online ones are parsed
        // as URLs. The online branch below may replace this Uri.
        Uri uri = session.playbackMode.isOffline() ? Uri.fromFile(new File(manifestUrl)) : Uri.parse(manifestUrl);
        MediaItem.DrmConfiguration drmConfiguration = getDrmConfiguration(userAgent, securityLevel);

        MediaItem mediaItem;
        // Downloads reuse the request's own MediaItem, which carries the downloaded content's URI
        // and stream selection, and only override the media id and the DRM configuration.
        if (session.playbackMode.isOffline() && session.download != null) {
            mediaItem = downloadRequest.toMediaItem()
                    .buildUpon()
                    .setMediaId(PlaybackSessionManager.getVideoId(session.initParams.mediaId, session.initParams.playbackInfo))
                    .setDrmConfiguration(drmConfiguration)
                    .build();
            // Each pair holds a downloaded file path and its caption. The copy uses the path as
            // its URL and is added only when that file exists, so a missing file produces no
            // subtitle track. captionList is appended to here, not cleared.
            for (Pair<String, Caption> pair : DownloadUtil.getCaptionPairs(downloadRequest)) {
                Caption caption = pair.second;
                Caption captionDup = new Caption(pair.first, caption.getLang(), caption.getLabel(), caption.isDefault(), caption.getCaptionName());
                if (new File(pair.first).exists()) { // add captionList with downloaded file paths instead of online urls
                    captionList.add(captionDup);
                }
            }
        } else { // online
            try {
                // A manifest written from the session metadata takes precedence. A null result
                // falls back to the validator's DASH manifest URL, and any exception keeps the Uri
                // computed above from manifestUrl.
                Uri redirected = MpdUtils.writeManifestFile(context, playbackKey, session.metadata);
                if (null != redirected) {
                    uri = redirected;
                } else {
                    uri = Uri.parse(mediaSource.getDashManifest());
                }
            } catch (Exception ignored) {}
            // The MPD MIME type is set explicitly, so the DASH source is chosen whatever form the
            // Uri has.
            mediaItem = new MediaItem.Builder()
                    .setMediaId(PlaybackSessionManager.getVideoId(session.initParams.mediaId, session.initParams.playbackInfo))
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .setDrmConfiguration(drmConfiguration)
                    .build();
        }

        // add subtitles, if available
        if (captionList.isEmpty()) {
            // Without captions the item is returned as built.
            return mediaItem;
        }
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigurationList = new ArrayList<>();
            // Every caption is declared as WebVTT whatever its source. If building any entry
            // throws, the item is returned without subtitles instead of failing playback.
            for (Caption caption : captionList) {
                Uri captionUri = Uri.parse(caption.getUrl());
                MediaItem.SubtitleConfiguration subtitleConfiguration =
                        new MediaItem.SubtitleConfiguration.Builder(captionUri)
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage(caption.getLang())
                                .setLabel(caption.getLabel())
                                .build();
                subtitleConfigurationList.add(subtitleConfiguration);
            }
            return mediaItem.buildUpon()
                    .setSubtitleConfigurations(subtitleConfigurationList)
                    .build();
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    @Override
    protected PlaybackError toPlaybackError(PlaybackException error) {
        int errCode;
        String message = null;

        // This local shadows the field and holds whatever URI the failing HTTP request used,
        // manifest or segment. It stays null for failures that are not HTTP.
        String manifestUrl = null;
        int responseCode = -1;
        String responseBody = null;
        String responseHeaders = null;
        // Starts as the error itself so a stack trace is always logged; the branches below replace
        // it with the inner source, renderer or unexpected exception.
        Throwable throwable = error;
        String toLog;
        // Stays "unexpected" for the default Media3 type and for every error that is not an
        // ExoPlaybackException.
        String failureType = "unexpected";

        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException epError = (ExoPlaybackException) error;
            switch (epError.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    throwable = epError.getSourceException();
                    failureType = "source";

                    // DRM session errors take both code and message from mapDrmError. Every other
                    // branch sets only a code, and its message is looked up at the end.
                    if (throwable instanceof DrmSession.DrmSessionException) {
                        Pair<Integer, String> drmError = mapDrmError((DrmSession.DrmSessionException) throwable);
                        errCode = drmError.first;
                        message = drmError.second;
                    } else if (throwable instanceof HttpDataSource.HttpDataSourceException) {
                        try {
                            // A null dataSpec or uri is caught and leaves the URL null, which then
                            // selects the non-manifest codes below.
                            manifestUrl = ((HttpDataSource.HttpDataSourceException) throwable).dataSpec.uri.toString();
                        } catch (NullPointerException ignored) {}

                        // Only InvalidResponseCodeException carries a status. Other HTTP failures
                        // keep -1 and fall to 5130 or 5114.
                        if (throwable instanceof HttpDataSource.InvalidResponseCodeException) {
                            responseCode = ((HttpDataSource.InvalidResponseCodeException) throwable).responseCode;
                        }

                        // A URL containing "mpd" counts as a manifest request. For example, a 404
                        // on such a URL gives 5132 and a 503 gives 5133. The same statuses on
                        // other URLs give 5112 and 5113, and those cases also record response
                        // headers and body.
                        if (manifestUrl != null && manifestUrl.contains("mpd")) {
                            if (responseCode >= 400 && responseCode < 500) {
                                errCode = 5132;
                            } else if (responseCode >= 500 && responseCode < 600) {
                                errCode = 5133;
                            } else {
                                errCode = 5130;
                            }
                        } else {
                            if (responseCode >= 400 && responseCode < 500) {
                                errCode = 5112;
                            } else if (responseCode >= 500 && responseCode < 600) {
                                errCode = 5113;
                            } else {
                                errCode = 5114;
                            }
                            if (throwable instanceof HttpDataSource.InvalidResponseCodeException) {
                                responseHeaders = VdoUtils.getResponseHeadersJson((HttpDataSource.InvalidResponseCodeException) throwable);
                                responseBody = VdoUtils.getResponseBodyText((HttpDataSource.InvalidResponseCodeException) throwable);
                            }
                        }
                    } else if (throwable instanceof ParserException) {
                        errCode = 6130;
                    } else if (session.playbackMode.isOffline()) {
                        // Other offline source failures are classified by mapDataSourceError.
                        // getSourceException returns an IOException, so the cast holds.
                        errCode = mapDataSourceError((Exception) throwable);
                    } else {
                        errCode = 5110;
                    }
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    throwable = epError.getRendererException();
                    failureType = "renderer";

                    if (throwable instanceof DrmSession.DrmSessionException) {
                        Pair<Integer, String> drmError = mapDrmError((DrmSession.DrmSessionException) throwable);
                        errCode = drmError.first;
                        message = drmError.second;
                    } else if (throwable instanceof MediaCodec.CryptoException) {
                        MediaCodec.CryptoException exception = (MediaCodec.CryptoException) throwable;
                        // Codec crypto errors go through mapCryptoError first.
                        errCode = mapCryptoError(exception);
                        // replace with a previously recorded error, if one is pending
                        if (errCode == 6190 &&
                                licenseErrorCode > 2000 &&
                                licenseWasRenewal) {
                            // A no-key result (6190) is replaced by the code stored in
                            // licenseErrorCode only when that code is above 2000 and
                            // licenseWasRenewal is set. The stored code and message are then
                            // cleared so they are used once.
                            errCode = licenseErrorCode;
                            message = licenseErrorMsg;
                            licenseErrorCode = 0;
                            licenseErrorMsg = "";
                        }
                    } else if (throwable instanceof MediaCodecRenderer.DecoderInitializationException) {
                        // Decoder initialization failures give 6122; any other renderer failure
                        // gives 6120.
                        errCode = 6122;
                    } else {
                        errCode = 6120;
                    }
                    break;
                default:
                    throwable = epError.getUnexpectedException();
                    // Error code 1204 is passed through unchanged. Other unexpected errors are
                    // split by isSurfaceError into 6121 and 6101.
                    if (epError.errorCode != 1204) {
                        if (isSurfaceError(throwable)) {
                            errCode = 6121;
                        } else {
                            errCode = 6101;
                        }
                    } else {
                        errCode = 1204;
                    }
            }
        } else {
            // not an ExoPlaybackException: examine the cause chain of the error
            // to find the actual Http or Drm error

            HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) findCause(error, HttpDataSource.HttpDataSourceException.class);
            // For other errors the cause chain is searched for both an HTTP and a DRM exception.
            // The HTTP one supplies URL, status, headers and body even when the DRM one decides
            // the code.
            DrmSession.DrmSessionException drmException = (DrmSession.DrmSessionException) findCause(error, DrmSession.DrmSessionException.class);

            if (httpDataSourceException != null) {
                if (httpDataSourceException.dataSpec != null && httpDataSourceException.dataSpec.uri != null) {
                    manifestUrl = httpDataSourceException.dataSpec.uri.toString();
                }

                if (httpDataSourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException exception = (HttpDataSource.InvalidResponseCodeException) httpDataSourceException;
                    responseCode = exception.responseCode;
                    responseHeaders = VdoUtils.getResponseHeadersJson(exception);
                    responseBody = VdoUtils.getResponseBodyText(exception);
                }
            }

            // A DRM cause wins over an HTTP cause. An HTTP cause alone always gives 5114, whatever
            // its status, and with neither found the code is 6101.
            if (drmException != null) {
                Pair<Integer, String> drmError = mapDrmError(drmException);
                errCode = drmError.first;
                message = drmError.second;
            } else if (httpDataSourceException != null) {
                errCode = 5114;
            } else {
                errCode = 6101;
            }
        }

        toLog = throwable != null ?
                Log.getStackTraceString(throwable) :
                null;
        ErrorDetail errorDetail = new ErrorDetail(failureType, responseCode, manifestUrl, toLog, responseHeaders, responseBody);
        VdoUtils.logError("VdoDash", "epError: " + errorDetail + "--" + Log.getStackTraceString(throwable));
        // Codes 2036 and 2039 trigger telemetry initialization before returning. No errorWithCode
        // call here produces them, so they only arrive as a DrmRequestException's own code.
        if (errCode == 2036 ||
                errCode == 2039) {
            TelemetryInitializer.getInstance(context).initialize();
        }
        // A message from mapDrmError is kept. It can still be null when a DrmRequestException
        // supplied its own code without a message, and then the lookup by code fills it.
        if (null == message) {
            message = ErrorMessages.messageFor(errCode);
        }
        return new PlaybackError(errCode, message, errorDetail);
    }

    private static Pair<Integer, String> errorWithCode(int errCode) {
        // Pairs a code with its standard text from ErrorMessages.
        return Pair.create(errCode, ErrorMessages.messageFor(errCode));
    }

    private Throwable findCause(final Throwable error, final Class<? extends Throwable> targetCauseClass) {
        // Checks the error itself plus at most four causes, as count runs down from 5. For
        // example, in the chain error, A, B, C, D, E the search can find D but never E. Returns
        // null when nothing matches or the chain ends earlier.
        Throwable cause = error;
        int count = 5;
        while (cause != null && count-- > 0) {
            if (targetCauseClass.isInstance(cause)) {
                return targetCauseClass.cast(cause);
            }
            cause = cause.getCause();
        }
        return null;
    }

    private int mapDataSourceError(final Exception error) {
        Throwable cause = error;
        // Defaults to 5160. A FileDataSourceException gives 5161 when a FileNotFoundException
        // appears anywhere in its cause chain; unlike findCause there is no depth limit here. An
        // exact "PlaceholderDataSource cannot be opened" message also gives 5161.
        int errCode = 5160;
        if (error instanceof FileDataSource.FileDataSourceException) {
            while (cause != null) {
                if (cause instanceof FileNotFoundException) {
                    errCode = 5161;
                    break;
                }
                cause = cause.getCause();
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(error.getMessage())) {
            errCode = 5161;
        }
        return errCode;
    }

    /**
     * prepares DrmConfiguration argument to be used for media item creation
     */
    private MediaItem.DrmConfiguration getDrmConfiguration(String userAgent, PlayerUtils.DrmSecurityLevel securityLevel) {
        MediaItem.DrmConfiguration drmConfiguration;
        // Only offline playback with a stored license uses the key-set configuration. Streaming
        // and offline playback with an online license both take the online path with credential
        // headers.
        if (session.playbackMode.isOffline() && !session.playbackMode.usesOnlineLicense()) { // offline/download
            drmConfiguration = buildOfflineDrmConfig(offlineKeySetId, licenseUrl, securityLevel);
        } else { // online
            drmConfiguration = buildOnlineDrmConfig(userAgent, licenseUrl, session, securityLevel);
        }
        return drmConfiguration;
    }

    private MediaItem.DrmConfiguration buildOnlineDrmConfig(
            final String userAgent,
            final String licenseServerUrl,
            final PlayerApi.SessionConfig playbackConfig,
            PlayerUtils.DrmSecurityLevel securityLevel
    ) {
        String packageName = VdoUtils.getPackageName2(context);
        final String hrefParam = getSavedHref();
        // L3 is enforced when the security level passed in is L3, or when the session metadata
        // passes VdoUtils.isValidLicense.
        boolean l3EnforcementValue =
                securityLevel == PlayerUtils.DrmSecurityLevel.L3 ||
                        (playbackConfig.metadata != null && VdoUtils.isValidLicense(playbackConfig.metadata));

        // A failure to read fallback servers is only logged, and the header is then left out.
        String fallbackLicenseServerArray = null;
        if (playbackConfig != null) {
            try {
                fallbackLicenseServerArray = mediaSource.getFallbackLicenseServers();
            } catch (Exception e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }
        }

        // license request headers with video specific credentials
        HashMap<String, String> licenseRequestHeadersMap = new HashMap<>();
        // Media3 attaches these headers to every license request. Each optional value is added
        // only when non-null, while "wrapped" and "l3EnforcementValue" are always present, the
        // latter as the string "true" or "false".
        if (packageName != null) {
            licenseRequestHeadersMap.put("packageName", packageName);
        }

        licenseRequestHeadersMap.put("wrapped", "wrapped");
        if (playbackConfig.initParams.otp != null) {
            licenseRequestHeadersMap.put("otp", playbackConfig.initParams.otp);
        }
        if (playbackConfig.initParams.playbackInfo != null) {
            licenseRequestHeadersMap.put("playbackInfo", playbackConfig.initParams.playbackInfo);
        }
        if (playbackConfig.playerViewId != null) {
            licenseRequestHeadersMap.put("playerViewId", playbackConfig.playerViewId);
        }
        if (playbackConfig.initParams.mediaId != null) {
            licenseRequestHeadersMap.put("videoId", playbackConfig.initParams.mediaId);
        }
        if (playbackConfig.initParams.languageCode != null) {
            licenseRequestHeadersMap.put("languageCode", playbackConfig.initParams.languageCode);
        }
        licenseRequestHeadersMap.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");
        if (playbackConfig.integrityCloudId != null) {
            licenseRequestHeadersMap.put("integrityCloudId", playbackConfig.integrityCloudId);
        }
        if (mediaSource != null) {
            licenseRequestHeadersMap.put("enforceHardwareAttestation", mediaSource.isEnforceHardwareAttestation() ? "true" : "false");
        }
        // href comes from shared preferences and is omitted when it was never saved.
        if (hrefParam != null) {
            licenseRequestHeadersMap.put("href", hrefParam);
        }
        if (userAgent != null) {
            licenseRequestHeadersMap.put("userAgent", userAgent);
        }
        if (fallbackLicenseServerArray != null) {
            licenseRequestHeadersMap.put("fallbackLicenseServerArray", fallbackLicenseServerArray);
        }

        UUID drmScheme = C.WIDEVINE_UUID;
        return new MediaItem.DrmConfiguration.Builder(drmScheme)
                .setLicenseUri(licenseServerUrl)
                .setLicenseRequestHeaders(licenseRequestHeadersMap)
                .build();
    }

    /**
     * Unlike the online headers, these add the fixed markers failOnKeyRequestWithExpiry and
     * offlinePlayback and always send "VdoDash" as userAgent. They omit href, integrityCloudId and
     * fallback servers. setKeySetId makes Media3 open the DRM session from the stored offline
     * keys.
     */
    private MediaItem.DrmConfiguration buildOfflineDrmConfig(byte[] offlineKeySetId, String licenseServerUrl, PlayerUtils.DrmSecurityLevel securityLevel) {
        UUID drmSchemeUuid = C.WIDEVINE_UUID;
        String packageName = VdoUtils.getPackageName2(context);
        boolean l3EnforcementValue =
                securityLevel == PlayerUtils.DrmSecurityLevel.L3 ||
                        (session.metadata != null && VdoUtils.isValidLicense(session.metadata));

        HashMap<String, String> licenseRequestHeadersMap = new HashMap<>();
        if (packageName != null) {
            licenseRequestHeadersMap.put("packageName", packageName);
        }
        licenseRequestHeadersMap.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        licenseRequestHeadersMap.put("wrapped", "wrapped");
        if (session.initParams.otp != null) {
            licenseRequestHeadersMap.put("otp", session.initParams.otp);
        }
        if (session.initParams.playbackInfo != null) {
            licenseRequestHeadersMap.put("playbackInfo", session.initParams.playbackInfo);
        }
        if (session.playerViewId != null) {
            licenseRequestHeadersMap.put("playerViewId", session.playerViewId);
        }
        if (session.initParams.mediaId != null) {
            licenseRequestHeadersMap.put("videoId", session.initParams.mediaId);
        }
        if (session.initParams.languageCode != null) {
            licenseRequestHeadersMap.put("languageCode", session.initParams.languageCode);
        }
        if (mediaSource != null) {
            licenseRequestHeadersMap.put("enforceHardwareAttestation", mediaSource.isEnforceHardwareAttestation() ? "true" : "false");
        }
        licenseRequestHeadersMap.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");
        licenseRequestHeadersMap.put("userAgent", "VdoDash");
        licenseRequestHeadersMap.put("offlinePlayback", "offlinePlayback");

        return new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                .setLicenseUri(licenseServerUrl)
                .setLicenseRequestHeaders(licenseRequestHeadersMap)
                .setKeySetId(offlineKeySetId)
                .build();
    }

    private void cacheStreamInfo(LicenseValidator mediaSource) {
        // Copies title, description and duration from the validator into the base fields, which
        // the MediaInfo built in prepareSession reads.
        mediaTitle = mediaSource.getTitle();
        mediaDescription = mediaSource.getDescription();
        duration = mediaSource.getDurationMillis();
    }

    private static Pair<Integer, String> mapDrmError(DrmSession.DrmSessionException exception) {
        // Classifies by the session error's direct cause, checked in the order below. A missing
        // cause or an unmatched type gives 1250.
        Throwable cause = exception.getCause();
        if (cause == null) {
            return errorWithCode(1250);
        }
        if (cause instanceof NotProvisionedException) {
            return errorWithCode(1253);
        }
        if (cause instanceof ResourceBusyException) {
            return errorWithCode(6161);
        }
        if (cause instanceof MediaDrmCallbackException) {
            // For a MediaDrmCallbackException the cause beneath it decides: expired keys give
            // 6187, a DrmRequestException is mapped below, and anything else gives 1250.
            Throwable mdCause = cause.getCause();
            if (mdCause instanceof KeysExpiredException) {
                return errorWithCode(6187);
            }
            if (mdCause instanceof LicenseSessionFactory.DrmRequestException) {
                LicenseSessionFactory.DrmRequestException requestException = (LicenseSessionFactory.DrmRequestException) mdCause;
                // KEY requests and every other request type get separate codes for the same
                // failure. For example, an HTTP 403 gives 2005 for a key request and 6178
                // otherwise, and a 502 gives 5152 or 6179.
                boolean isKeyReq = requestException.type == LicenseSessionFactory.DrmRequestType.KEY;
                Throwable inner = mdCause.getCause();
                // Status and SSL handshake errors are tested before the general IOException
                // branch. Both are IOException subclasses and would otherwise land on 5151 or
                // 6198.
                if (inner instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) inner).responseCode;
                    if (code >= 400 && code < 500) {
                        return isKeyReq ? errorWithCode(2005) : errorWithCode(6178);
                    }
                    if (code >= 500 && code < 600) {
                        return isKeyReq ? errorWithCode(5152) : errorWithCode(6179);
                    }
                    return isKeyReq ? errorWithCode(5153) : errorWithCode(6197);
                } else if (inner instanceof SSLHandshakeException) {
                    Throwable innerCause = inner.getCause();
                    // A certificate problem under the handshake gives 5154 and any other handshake
                    // failure gives 5156, for either request type.
                    if (innerCause instanceof CertificateException) {
                        return errorWithCode(5154);
                    }
                    return errorWithCode(5156);
                } else if (inner instanceof IOException) {
                    return isKeyReq ? errorWithCode(5151) : errorWithCode(6198);
                } else if (requestException.code > 0) {
                    return Pair.create(requestException.code, requestException.message);
                } else if (requestException.subCode >= 400 && requestException.subCode < 500) {
                    return isKeyReq ? errorWithCode(2005) : errorWithCode(6178);
                } else if (requestException.subCode >= 500 && requestException.subCode < 600) {
                    return isKeyReq ? errorWithCode(5152) : errorWithCode(6179);
                } else {
                    return isKeyReq ? errorWithCode(5150) : errorWithCode(6177);
                }
            } else {
                return errorWithCode(1250);
            }
        }
        if (cause instanceof MediaCryptoException) {
            return errorWithCode(6163);
        }
        if (cause instanceof DeniedByServerException) {
            return errorWithCode(6164);
        }
        // MediaDrmStateException is tested before the IllegalStateException branch below because
        // it is a subclass of it. Its message text picks the code, and a null or unmatched message
        // gives 6156.
        if (cause instanceof MediaDrm.MediaDrmStateException) {
            // e.g. android.media.MediaDrm$MediaDrmStateException: 1: Failed to get provision request.
            String mediaDrmException = cause.getMessage();
            if (mediaDrmException != null && mediaDrmException.contains("Failed to get provision request")) {
                return errorWithCode(6176);
            }
            if (mediaDrmException != null && mediaDrmException.contains("Failed to handle provision response")) {
                return errorWithCode(6181);
            }
            if (mediaDrmException != null && mediaDrmException.contains("Failed to get key request")) {
                return errorWithCode(6166);
            }
            if (mediaDrmException != null && mediaDrmException.contains("Failed to handle key response")) {
                return errorWithCode(6172);
            }
            if (mediaDrmException != null && mediaDrmException.contains("Failed to restore keys")) {
                return errorWithCode(6186);
            }
            return errorWithCode(6156);
        }
        if (cause instanceof MediaDrmResetException) {
            return errorWithCode(6157);
        }
        if (cause instanceof IllegalStateException) {
            // Other IllegalStateExceptions give 6155, except those whose message mentions an
            // unsupported uuid, which give 1250.
            String mediaDrmException = cause.getMessage();
            if (mediaDrmException != null && mediaDrmException.contains("Media does not support uuid")) {
                return errorWithCode(1250);
            } else {
                return errorWithCode(6155);
            }
        } else {
            return errorWithCode(1250);
        }
    }

    private static int mapCryptoError(MediaCodec.CryptoException exception) {
        // Only the five listed CryptoException codes have their own values, and any other gives
        // 6196. The 6190 for a missing key is the value toPlaybackError may replace with a stored
        // license error.
        int errorCode = exception.getErrorCode();
        switch (errorCode) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    private static String stripWvSuffix(String licUrl) {
        // Cuts the string at the first "/wv", dropping it and everything after. For example,
        // "a/b/wv/c" becomes "a/b" and "a/wvx" becomes "a". A string without "/wv" is returned
        // unchanged.
        int liWv = licUrl.indexOf("/wv");
        if (liWv < 0) {
            return licUrl;
        }
        return licUrl.substring(0, liWv);
    }

    private String getSavedHref() {
        // Reads "href" from the app's private "VdoZenPlayerSharedPreference" store and returns
        // null when it was never saved.
        SharedPreferences prefs = this.context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE);
        return prefs.getString("href", null);
    }

    private void installCookieHandler() {
        // Sets the default only when none exists, so a handler already installed in the process
        // stays in place.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }
}
