/*
 * Plays a single stream addressed by URL through the shared BasePlayer machinery, and protects it
 * with a license URL when one is given. prepareSession parses the request's URLs, installs the
 * cookie handler and duration listener, derives the PlayerOption and then posts
 * MSG_START_PLAYBACK. buildMediaItem reads the URIs stored there and adds a DRM block only when a
 * license URL was present. stop detaches the duration listener that prepareSession attached.
 * toPlaybackError turns player failures into numeric PlaybackError codes by failure type, cause
 * class and HTTP status.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.core.session.PlaybackSessionManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public final class ExternalPlayer extends BasePlayer {

    /**
     * Set by prepareSession and read by buildMediaItem, so a session must be prepared before its
     * item is built.
     */
    private Uri mediaUri;

    /**
     * Left as it was when the request carries no license URL (null on a new instance); a non-null
     * value makes buildMediaItem attach a DRM configuration.
     */
    private Uri licenseUri;

    /**
     * Shared by every instance and installed process-wide by enableCookies; the static block below
     * limits it to cookies from the server that set them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    private final Player exoPlayer;

    /** The URL brings no metadata: the duration is the media's own, once the player knows it. */
    private final Player.Listener durationListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // C.TIME_UNSET means the length is not known yet, so the previous duration is kept
            // until a timeline with a real length arrives.
            if (exoPlayer.getDuration() != C.TIME_UNSET) duration = exoPlayer.getDuration();
        }
    };

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Create a new vdo player instance
     *
     * @param context        context
     * @param exoPlayer      exo-player
     * @param surfaceView    surface view to set exo player on
     * @param analyticsSession analytics session for this playback
     */
    public ExternalPlayer(Context context, Player exoPlayer, SurfaceView surfaceView,
                          AnalyticsSession analyticsSession) {
        super(context, exoPlayer, surfaceView, analyticsSession);
        this.exoPlayer = exoPlayer;
    }

    private void enableCookies() {
        // An already-installed default handler is left in place, so this takes effect only where
        // no other code has set one, and repeated calls do nothing.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void prepareSession(PlayerApi.SessionConfig playbackRequest) {
        // Any exception while reading or parsing the URLs is reported as code 4101 through
        // MSG_LOAD_ERROR, and the method returns before cookies, listener or options are set up.
        try {
            mediaUri = Uri.parse(playbackRequest.initParams.mediaUrl);

            final String otp = playbackRequest.initParams.licenseUrl;
            if (otp != null) {
                licenseUri = Uri.parse(otp);
            }
        } catch (Exception exception) {
            VdoUtils.logError("VdoExternalPlayer", Log.getStackTraceString(exception));
            final int errorCode = 4101;
            final String errorMsg = ErrorMessages.messageFor(errorCode);
            // Status -1 and a null URL mark that no HTTP response is involved, the same defaults
            // toPlaybackError uses.
            ErrorDetail errorDetail = new ErrorDetail(exception.getClass().getSimpleName(), -1, null, exception.getMessage());
            handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(errorCode, errorMsg, errorDetail))
                    .sendToTarget();
            return;
        }

        enableCookies();
        // Paired with the removal in stop; from here on the listener fills duration as soon as the
        // timeline reports a length.
        exoPlayer.addListener(durationListener);

        try {
            // If the metadata cannot be turned into options, a default PlayerOption is used so
            // that playback still starts.
            LicenseValidator licenseValidator = new LicenseValidator(playbackRequest.metadata);
            playerOption = licenseValidator.toPlayerOption(playbackRequest.initParams.mediaId,
                    playbackRequest.initParams.configMap);
        } catch (Exception e) {
            VdoUtils.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }

        // Posted only after playerOption is set, so the start handler sees either the validated
        // options or the default ones.
        handler.obtainMessage(MSG_START_PLAYBACK).sendToTarget();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOption;
    }

    @Override
    public void stop() {
        super.stop();
        exoPlayer.removeListener(durationListener);
    }

    @Override
    protected void prepareOffline() { }

    @Override
    protected MediaItem buildMediaItem(Handler handler, String userAgent,
                          PlayerUtils.DrmSecurityLevel securityLevel) {
        // The DRM block is null when no license URL was given, so VdoDrmProvider.get returns
        // DRM_UNSUPPORTED and the stream plays clear. When the block is present it carries only
        // the license URI and no request headers, so VdoDrmProvider.createSessionManager falls
        // back to its header defaults, for example l3Enforcement false.
        return new MediaItem.Builder()
                .setMediaId(PlaybackSessionManager.getVideoId(session.initParams.mediaId, session.initParams.playbackInfo))
                .setUri(mediaUri)
                .setDrmConfiguration(licenseUri != null
                        ? new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(licenseUri)
                        .build()
                        : null)
                .build();
    }

    @Override
    protected PlaybackError toPlaybackError(PlaybackException playbackException) {
        // The cast assumes the player reports an ExoPlaybackException. Status -1 and a null URL
        // stay in the detail whenever the cause is not an HTTP response error.
        ExoPlaybackException e = (ExoPlaybackException) playbackException;

        int errorCode;
        String errorType;
        Exception actualException;
        int statusCode = -1; String errorUrl = null;
        switch(e.type) {
            case ExoPlaybackException.TYPE_SOURCE :
                errorType = "source";
                actualException =  e.getSourceException();
                if(actualException instanceof DrmSession.DrmSessionException) {
                    errorCode = 5155;
                } else if(actualException instanceof HttpDataSource.HttpDataSourceException) {
                    try {
                        // A missing dataSpec or URI is swallowed, which leaves errorUrl null so
                        // that the non-manifest branch below is chosen.
                        errorUrl = ((HttpDataSource.HttpDataSourceException) actualException)
                                .dataSpec.uri.toString();
                    }catch (NullPointerException ignore) {}
                    // Only response-code failures carry a status; other HTTP failures, such as
                    // connection errors, keep -1 and land in the final else branches.
                    if(actualException instanceof HttpDataSource.InvalidResponseCodeException) {
                        statusCode = ((HttpDataSource.InvalidResponseCodeException) actualException).responseCode;
                    }
                    // Codes split on whether the failing URL contains m3u8 and on the status
                    // class. A 404 on a playlist URL gives 5132, a 503 on any other URL gives
                    // 5113, and a failure with status -1 gives 5162 or 5114.
                    if(errorUrl != null && errorUrl.contains("m3u8")) {
                        if(statusCode >= 400 && statusCode < 500) {
                            errorCode = 5132;
                        } else if(statusCode >= 500 && statusCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5162;
                        }
                    } else {
                        if(statusCode >= 400 && statusCode < 500) {
                            errorCode = 5112;
                        } else if(statusCode >= 500 && statusCode < 600) {
                            errorCode = 5113;
                        } else {
                            errorCode = 5114;
                        }
                    }
                } else if (actualException instanceof ParserException) {
                    errorCode = 6130;
                } else if (actualException instanceof FileDataSource.FileDataSourceException) {
                    errorCode = 5162;
                } else {
                    errorCode = 5110;
                }
                break;
            // Crypto failures are refined by their MediaCodec error code; any other renderer
            // failure is 6122 for decoder setup or 6120 otherwise.
            case ExoPlaybackException.TYPE_RENDERER :
                errorType = "renderer";
                actualException = e.getRendererException();
                if(actualException instanceof MediaCodec.CryptoException) {
                    errorCode = mapCryptoError((MediaCodec.CryptoException) actualException);
                } else if(actualException instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    errorCode = 6120;
                }
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED :
            // Every type other than source and renderer is handled here and labelled unexpected;
            // problems that isSurfaceError recognises get 6121.
            default:
                errorType = "unexpected";
                actualException = e.getUnexpectedException();
                if(isSurfaceError(actualException)) {
                    errorCode = 6121;
                } else {
                    errorCode = 6101;
                }
                break;
        }

        // The detail keeps the cause's stack trace, while the log line also adds the outer
        // exception's trace, which the returned error does not carry.
        ErrorDetail details = new ErrorDetail(errorType, statusCode, errorUrl, Log.getStackTraceString(actualException));
        VdoUtils.logError("VdoExternalPlayer", "epError: " + details.toString() +  "--"
                + Log.getStackTraceString(e));
        String errorMessage = ErrorMessages.messageFor(errorCode);
        return new PlaybackError(errorCode, errorMessage, details);
    }

    /**
     * Maps the five named MediaCodec.CryptoException codes, in order, to 6190 through 6194; any
     * other code becomes 6196.
     */
    private static int mapCryptoError(MediaCodec.CryptoException actualException) {
        int errorCode;
        switch (actualException.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY :
                errorCode = 6190;
                break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED :
                errorCode = 6191;
                break;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY :
                errorCode = 6192;
                break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION :
                errorCode = 6193;
                break;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED :
                errorCode = 6194;
                break;
            default :
                errorCode = 6196;
        }
        return errorCode;
    }
}
