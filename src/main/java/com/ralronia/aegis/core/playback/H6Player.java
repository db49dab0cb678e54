/*
 * Prepares and plays an HLS stream whose playlist URL comes from the media source. prepareSession
 * reads the captions (streaming only), the manifest URL, key, title, description and duration,
 * then posts MSG_START_PLAYBACK to the handler, or posts MSG_LOAD_ERROR with error 3100 if any of
 * those reads throws. buildMediaItem turns the stored manifestUrl and captions into an m3u8
 * MediaItem, so it depends on prepareSession having run first; stop clears the URL again.
 * toPlaybackError maps media3 failures to numeric codes, splitting HTTP failures by status class
 * and by whether the failing URL is a playlist.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.core.session.PlaybackSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the H6 stream of the metadata: an HLS playlist whose URL the metadata carries, with the
 * metadata's captions. Message 2 tells the handler that preparation is done, message 1 carries a
 * PlaybackError.
 */
public final class H6Player extends BasePlayer {

    /**
     * Set by prepareSession and read by buildMediaItem; it is null again after stop.
     */
    private String manifestUrl;

    public H6Player(Context context, Player exoPlayer, SurfaceView surfaceView, AnalyticsSession logger) {
        super(context, exoPlayer, surfaceView, logger);
    }

    @Override
    protected void prepareSession(PlayerApi.SessionConfig sessionConfig) {
        // Every read in this block must succeed; the first exception ends preparation with error
        // 3100 and no start message, leaving the fields read so far as they are.
        try {
            // Cleared first so that a re-prepared session never keeps the previous media's
            // captions; offline sessions end with an empty list, so their item gets no subtitle
            // configurations.
            captionList.clear();
            if (sessionConfig.playbackMode.isStreaming()) {
                mediaSource.getCaptions(captionList);
            }
            manifestUrl = mediaSource.getH6Manifest();
            playbackKey = VdoUtils.decodeVideoId(sessionConfig.initParams.playbackInfo);
            mediaTitle = mediaSource.getTitle();
            mediaDescription = mediaSource.getDescription();
            duration = mediaSource.getDurationMillis();
        } catch (Exception e) {
            VdoUtils.logError("VdoH6", Log.getStackTraceString(e));
            ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(3100, ErrorMessages.messageFor(3100), errDetail))
                    .sendToTarget();
            return;
        }
        // Built only after every metadata read has succeeded, so it never holds a mix of old and
        // new values.
        currentMedia = new MediaInfo(1, playbackKey, mediaTitle, mediaDescription, duration);
        // A failure here is not fatal: it is logged and replaced by a default PlayerOption, and
        // playback still starts.
        try {
            playerOption = mediaSource.toPlayerOption(sessionConfig.initParams.mediaId,
                    sessionConfig.initParams.configMap);
        } catch (Exception e) {
            VdoUtils.logError("VdoH6", Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }
        // Reached only on the success path; the error path above returns before it.
        handler.obtainMessage(MSG_START_PLAYBACK).sendToTarget();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOption;
    }

    @Override
    protected void prepareOffline() {
    }

    @Override
    public void stop() {
        super.stop();
        manifestUrl = null;
    }

    @Override
    protected MediaItem buildMediaItem(Handler handler, String userAgent, PlayerUtils.DrmSecurityLevel securityLevel) {
        // Each caption becomes a side-loaded WebVTT track carrying its language and label; its URL
        // is parsed exactly as given.
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        for (Caption caption : captionList) {
            subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.getUrl()))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(caption.getLang())
                    .setLabel(caption.getLabel())
                    .build());
        }
        // The media ID comes from PlaybackSessionManager.getVideoId over the session's mediaId and
        // playbackInfo, and the MIME type is set explicitly so that the item is treated as HLS
        // without relying on the URL's extension.
        return new MediaItem.Builder()
                .setMediaId(PlaybackSessionManager.getVideoId(session.initParams.mediaId, session.initParams.playbackInfo))
                .setUri(Uri.parse(manifestUrl))
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setSubtitleConfigurations(subtitles)
                .build();
    }

    /**
     * HTTP failures of the playlist (a URL with "m3u8") give 5132 / 5133 / 5130, of a segment
     * 5112 / 5113 / 5114; a parse failure 6130; decoder failures 6122 / 6120; a surface failure
     * 6121; anything else 6101.
     */
    @Override
    protected PlaybackError toPlaybackError(PlaybackException error) {
        // Precondition: the player reports ExoPlaybackException; any other PlaybackException
        // subclass fails this cast.
        ExoPlaybackException exoError = (ExoPlaybackException) error;
        String type;
        Exception exception;
        // Stays -1 unless an InvalidResponseCodeException carries a response code, and that -1 is
        // what the ErrorDetail records.
        int status = -1;
        String url = null;
        int code;
        if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
            type = "source";
            exception = exoError.getSourceException();
            if (exception instanceof HttpDataSource.HttpDataSourceException) {
                if (((HttpDataSource.HttpDataSourceException) exception).dataSpec.uri != null) {
                    url = ((HttpDataSource.HttpDataSourceException) exception).dataSpec.uri.toString();
                }
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    status = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
                }
                // Playlist versus segment is decided only by the substring "m3u8" in the URL, and
                // a null URL counts as a segment. For example, a 404 on ".../index.m3u8" gives
                // 5132, a 503 on ".../seg12.ts" gives 5113, and a segment failure with no status
                // gives 5114.
                boolean playlist = url != null && url.contains("m3u8");
                if (status >= 400 && status < 500) code = playlist ? 5132 : 5112;
                else if (status >= 500 && status < 600) code = playlist ? 5133 : 5113;
                else code = playlist ? 5130 : 5114;
            } else if (exception instanceof ParserException) {
                code = 6130;
            } else {
                // A source failure that is neither an HTTP nor a parse failure gets 5110.
                code = 5110;
            }
        } else if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            type = "renderer";
            exception = exoError.getRendererException();
            // A decoder that could not be initialised is told apart from all other renderer
            // failures.
            code = exception instanceof MediaCodecRenderer.DecoderInitializationException ? 6122 : 6120;
        } else {
            type = "unexpected";
            exception = exoError.getUnexpectedException();
            code = isSurfaceError(exception) ? 6121 : 6101;
        }
        // Records the type tag, the status (-1 when there was none), the URL (null outside HTTP
        // failures) and the stack trace of the underlying exception.
        ErrorDetail detail = new ErrorDetail(type, status, url, Log.getStackTraceString(exception));
        VdoUtils.logError("VdoH6", "epError: " + detail);
        return new PlaybackError(code, ErrorMessages.messageFor(code), detail);
    }
}
