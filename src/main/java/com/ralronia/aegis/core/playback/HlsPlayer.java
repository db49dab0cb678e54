/*
 * Plays HLS streams: each session first fetches its stream metadata over the network, then builds
 * an HLS media item from the stream URL it got back. prepareSession runs on the caller's thread.
 * It fills captionList and playerOption, installs the cookie handler, and then posts fetchMetadata
 * to a private background thread. fetchMetadata decodes the base64 JSON response and fills the
 * stream and media fields. It then sends MSG_START_PLAYBACK or MSG_LOAD_ERROR to the base class
 * handler, and buildMediaItem later reads streamUrl and captionList. toPlaybackError maps
 * ExoPlayer failures to numeric error codes, and stop and destroy clear the per-session state and
 * end the thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.annotations.VideoAnnotation;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.response.HttpResponse;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.core.session.PlaybackSessionManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HlsPlayer extends BasePlayer {

    /**
     * Posts work onto networkThread so the blocking metadata request stays off the caller's
     * thread; the looper it is bound to ends when destroy quits the thread.
     */
    private final Handler networkHandler;
    private final HandlerThread networkThread;

    /**
     * Written by fetchMetadata on the network thread and read by buildMediaItem, which relies on
     * it having been set for the current session; stop resets it to null.
     */
    private String streamUrl = null;
    private String metaJson;

    /**
     * One static store shared by every instance; installCookieHandler makes it the process-wide
     * default only when no default handler exists yet.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // cookie manager that accepts cookies only from the server that set them
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Each instance starts and owns its own network thread, which stays alive until destroy.
     */
    public HlsPlayer(Context context, Player exoPlayer, SurfaceView view, AnalyticsSession logger) {
        super(context, exoPlayer, view, logger);
        this.networkThread = new HandlerThread("HlsPlayback:NetworkThread");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    // reads the "message" field of a base64 encoded JSON error body
    private static String decodeMessage(String base64MessageJson) {
        try {
            String messageJson = new String(Base64.decode(base64MessageJson, Base64.DEFAULT));
            return new JSONObject(messageJson).getString("message");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on networkThread. On HTTP 200 it sets streamUrl, playbackKey, mediaTitle, mediaDescription,
     * duration and currentMedia before message 2 is sent, so the player only reads them after they
     * are filled. A missing "url", "id", "title" or "duration" throws JSONException, and prepare
     * reports that as error 3100. A missing "description" becomes "NA".
     */
    private void fetchMetadata(final  String token) throws MalformedURLException, JSONException {
        // MalformedURLException is an IOException, so a bad URL built here reaches the IOException
        // branch in prepareSession and is reported as 5124.
        String urlString = "https://cdn.example/a/?p=hls&o=" + token;
        URL url = new URL(urlString);

        NetworkClient networkClient = new NetworkClient(context);
        HttpResponse response = networkClient.get(url);
        int responseCode = response.getCode();
        if (response.isSuccessful() && response.getCode() == HttpURLConnection.HTTP_OK) {
            String base64ResponseJson = response.getBody();
            // response body is base64 encoded JSON
            String responseJson = new String(Base64.decode(base64ResponseJson, Base64.DEFAULT));
            VdoUtils.logInfo("response_decoded", responseJson);
            // Kept so the raw decoded JSON can be passed to notifyMetaReceived below; stop clears
            // it.
            metaJson = responseJson;
            JSONObject result = new JSONObject(responseJson);
            String targetUrl = result.getString("url");
            VdoUtils.logInfo("targetUrl", targetUrl);
            streamUrl = targetUrl;
            playbackKey = result.getString("id");
            mediaTitle = result.getString("title");
            mediaDescription = result.has("description")? result.getString("description"):"NA";
            // The string field is parsed as an integer and scaled by 1000; for example, "125"
            // becomes 125000.
            duration = Integer.parseInt(result.getString("duration"))*1000;
            currentMedia = new MediaInfo(1, playbackKey, mediaTitle, mediaDescription, duration);

            // Failures in annotations and in the metadata notification are only logged, so neither
            // one can block the start message further down.
            try {
                if (result.has("annotations")) {
                    String annotationsJson = result.getString("annotations");
                    handleAnnotations(annotationsJson);
                }
            } catch (Exception e) {
                VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
            }

            try {
                notifyMetaReceived(metaJson);
            } catch (Exception e) {
                VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
            }

            // Cookies are stored before the start message is sent, so they are already in the
            // store when playback begins.
            if (response.getHeaders() != null) {
                // store cookies from the response headers, for the host that answered (the server
                // setting may have sent the request elsewhere)
                storeCookies(NetworkClient.Companion.redirect(url), response.getHeaders().toMultimap());
            }
            // message 2: metadata loaded
            handler.obtainMessage(MSG_START_PLAYBACK).sendToTarget();
        } else {
            VdoUtils.logInfo("HlsPlayback", "meta call failed: " + responseCode);
            String errorMessage = null;
            // The "metaError" placeholder is used when the response carries no message. For a 4xx
            // status it is passed to decodeMessage, fails to decode, and the ErrorMessages text is
            // used instead.
            String responseBody = "metaError";
            if(response.getMessage() != null && !response.getMessage().isEmpty()) {
                responseBody = response.getMessage();
            }
            // This default covers every failure outside 4xx and 5xx, including a successful status
            // other than 200. Only a 4xx body is read for a server message; every other case uses
            // the ErrorMessages text.
            int errorCode = 5120;
            // Examples: a 404 whose body decodes to a message gives 5122 with that message, a 503
            // gives 5123, and a 302 gives 5120; the last two use the ErrorMessages text.
            if (responseCode >= 400 && responseCode < 500) {
                errorMessage = decodeMessage(responseBody);
                errorCode = 5122;
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            }

            if (errorMessage == null) {
                errorMessage = ErrorMessages.messageFor(errorCode);
            }
            ErrorDetail detail = new ErrorDetail("metaError", responseCode, urlString, responseBody);
            PlaybackError error = new PlaybackError(errorCode, errorMessage, detail);
            // message 1: error
            handler.obtainMessage(MSG_LOAD_ERROR, error).sendToTarget();
        }
    }

    /**
     * Does nothing when no logger is attached.
     */
    private void notifyMetaReceived(String metaJson) {
        if (logger != null) {
            logger.recordStateChange("hlsMeta", metaJson);
        }
    }

    /**
     * Parses the annotations and passes them to the listener on the player handler.
     *
     * @param annotationsJson annotations field of the metadata
     */
    private void handleAnnotations(String annotationsJson) throws JSONException {
        // Parsing runs on the network thread, but delivery is posted to the player handler, so the
        // listener is called on that thread. The listener is looked up only at delivery time and
        // may be gone by then, and an empty result posts nothing.
        final VideoAnnotation[] annotations = VdoUtils.parseAnnotations(annotationsJson);
        if (annotations.length == 0) {
            return;
        }

        handler.post(()-> {
            final PlayerApi.SubtitleListener listener = (PlayerApi.SubtitleListener) listenerRef.get();
            if(listener != null) {
                listener.onAnnotationsLoaded(annotations);
            }});
    }

    /**
     * A default handler already set by the host app is left in place; storeCookies then hands the
     * headers to that handler instead.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void destroy() {
        // The base teardown runs first. Quitting the thread discards messages still queued on it,
        // but a metadata fetch that is already running still completes and may post to handler.
        super.destroy();
        networkThread.quit();
    }

    @Override
    protected void prepareSession(final PlayerApi.SessionConfig playbackRequest) {
        try {
            // If this throws, mediaSource keeps the value it had before. If that value is null,
            // the toPlayerOption call below throws, and the catch there falls back to a default
            // PlayerOption.
            mediaSource = new LicenseValidator(playbackRequest.metadata);
            // Captions are reset for every session and refilled only in streaming mode, so other
            // modes give buildMediaItem no subtitles to attach.
            this.captionList.clear();
            if (playbackRequest.playbackMode.isStreaming()) {
                mediaSource.getCaptions(captionList);
            }
        } catch (MetadataException e) {
            VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
        }

        installCookieHandler();
        try {
            Download download = playbackRequest.download;
            // An empty scrub preview URL is passed when the session has no download.
            String defaultScrubUrl = download != null? DownloadStatus.getOfflineScrubbingPreviewUrl(download) : "";
            playerOption = this.mediaSource.toPlayerOption(playbackRequest.initParams.mediaId,
                    playbackRequest.initParams.configMap, defaultScrubUrl);
        } catch (Exception e) {
            VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
            playerOption= new PlayerOption();
        }

        // Everything above runs synchronously before the fetch is posted, so playerOption and
        // captionList are already set when fetchMetadata sends the start message.
        networkHandler.post(() -> {
            try {
                fetchMetadata(playbackRequest.initParams.token);
            } catch (final IOException e) {
                VdoUtils.logError("HlsPlayback", "meta data error: " + Log.getStackTraceString(e));
                // The error detail has status -1 and no URL because no HTTP status exists for a
                // transport failure.
                int errorCode = 5124;
                String errorMessage = ErrorMessages.messageFor(errorCode);
                ErrorDetail detail = new ErrorDetail("IOException", -1, null, e.getMessage());
                PlaybackError error = new PlaybackError(errorCode, errorMessage, detail);
                handler.obtainMessage(MSG_LOAD_ERROR, error).sendToTarget();
            } catch (JSONException e) {
                VdoUtils.logError("HlsPlayback", "meta data error: " + Log.getStackTraceString(e));
                // Missing required metadata fields end up here, reported as 3100.
                int errorCode = 3100;
                String errorMessage = ErrorMessages.messageFor(errorCode);
                ErrorDetail detail = new ErrorDetail("JSONException", -1, null, e.getMessage());
                PlaybackError error = new PlaybackError(errorCode, errorMessage, detail);
                handler.obtainMessage(MSG_LOAD_ERROR, error).sendToTarget();
            }
        });
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOption;
    }

    @Override
    protected void prepareOffline() {
        // This player does no offline preparation of its own.
        return;
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing these forces the next session to use a newly fetched URL, not the previous
        // stream.
        streamUrl = null;
        metaJson = null;
    }

    @Override
    protected MediaItem buildMediaItem(Handler handler, String userAgent, PlayerUtils.DrmSecurityLevel securityLevel) {
        // The MIME type is set explicitly, so ExoPlayer treats the URI as an HLS playlist whatever
        // its extension.
        Uri uri = Uri.parse(streamUrl);
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(PlaybackSessionManager.getVideoId(session.initParams.mediaId, session.initParams.playbackInfo))
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        if (!captionList.isEmpty()) {
            // Every caption is added as a sideloaded WebVTT track. Because buildUpon runs only
            // after the loop, one failing caption drops all subtitles, and the plain item is
            // returned.
            try {
                List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
                for (Caption caption : captionList) {
                    Uri captionUri = Uri.parse(caption.getUrl());
                    MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(captionUri)
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(caption.getLang())
                            .setLabel(caption.getLabel())
                            .build();
                    subtitleConfigurations.add(subtitleConfiguration);
                }
                mediaItem = mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurations).build();
            } catch (Exception e) {
                VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
            }
        }
        return mediaItem;
    }

    @Override
    protected PlaybackError toPlaybackError(PlaybackException error) {
        int errorCode;
        // The cast assumes every PlaybackException reaching this method is an
        // ExoPlaybackException.
        ExoPlaybackException exoError = (ExoPlaybackException) error;
        ErrorDetail errorDetail;

        // The label recorded in ErrorDetail: "source", "renderer" or anything else as
        // "unexpected".
        String sourceType = "unexpected";
        if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            sourceType = "renderer";
        } else if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
            sourceType = "source";
        }

        int statusCode = -1;
        String sourceUrl = null;
        Exception exception = null;
        // HTTP source errors are split by whether the URL contains "m3u8" and by status class. statusCode
        // stays -1 when there is no HTTP status, as with a timeout, which gives 5130 or 5114.
        if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
            exception = exoError.getSourceException();
            if (exception instanceof HttpDataSource.HttpDataSourceException) {
                DataSpec dataSpec = ((HttpDataSource.HttpDataSourceException) exception).dataSpec;
                // A null dataSpec or uri leaves sourceUrl null, which sends the error down the
                // non-playlist branch.
                try {
                    sourceUrl = dataSpec.uri.toString();
                } catch (NullPointerException e) {
                    // ignore exception
                }
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException httpError =
                            (HttpDataSource.InvalidResponseCodeException) exception;
                    statusCode = httpError.responseCode;
                }
                // Examples: an index.m3u8 URL with 404 gives 5132 and with 503 gives 5133. A
                // segment URL with 404 gives 5112 and with 503 gives 5113.
                if (sourceUrl != null && sourceUrl.contains("m3u8")) {
                    if (statusCode >= 400 && statusCode < 500) {
                        errorCode = 5132;
                    } else if (statusCode >= 500 && statusCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else if (statusCode >= 400 && statusCode < 500) {
                    errorCode = 5112;
                } else if (statusCode >= 500 && statusCode < 600) {
                    errorCode = 5113;
                } else {
                    // e.g. Connection timed out
                     errorCode = 5114;
                }
            } else if (exception instanceof  ParserException) {
                // Source failures that are not HTTP errors split into parser errors (6130) and
                // everything else (5110).
                errorCode = 6130;
            } else {
                errorCode = 5110;
            }
        } else if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            exception = exoError.getRendererException();
            if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else {
            exception = exoError.getUnexpectedException();
            if (isSurfaceError(exception)) {
                errorCode = 6121;
            } else {
                // all other unexpected exceptions
                errorCode = 6101;
            }
        }

        // The stack trace stored is that of the inner source, renderer or unexpected exception,
        // and stays null when there is none.
        String excStack = exception != null? Log.getStackTraceString(exception) : null;
        errorDetail = new ErrorDetail(sourceType, statusCode, sourceUrl, excStack);

        VdoUtils.logError("HlsPlayback", "epError: " + errorDetail + "--" + Log.getStackTraceString(exoError));
        String errorString = ErrorMessages.messageFor(errorCode);
        return new PlaybackError(errorCode, errorString, errorDetail);
    }

    /**
     * Store the cookie Set-Cookie headers present in {@code responseHeaders} into our cookie manager.
     * @param url the URL that answered with these headers
     * @param responseHeaders response header fields
     */
    private void storeCookies(URL url, Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null) {
            // Only the scheme and host are kept, so port and path are dropped and cookies are
            // keyed to the host alone.
            URI uri = URI.create(url.getProtocol() + "://" + url.getHost());
            CookieHandler cookieHandler = CookieHandler.getDefault();
            // A default handler of the host app that is not a CookieManager takes the headers itself.
            if (!(cookieHandler instanceof CookieManager)) {
                try {
                    if (cookieHandler != null) cookieHandler.put(uri, responseHeaders);
                } catch (IOException e) {
                    VdoUtils.logError("HlsPlayback", Log.getStackTraceString(e));
                }
                return;
            }
            CookieManager cookieManager = (CookieManager) cookieHandler;
            // get the cookie if there
            List<String> cookies = responseHeaders.get("Set-Cookie");
            if (cookies != null) {
                for (String s : cookies) {
                    // parse, add to cookie manager for url host
                    List<HttpCookie> cookieList = HttpCookie.parse(s);
                    // parse method returns the list of all cookies in the header
                    HttpCookie cookie = cookieList.get(0);
                    // A cookie without a Domain attribute belongs to the host that set it.
                    if (cookie.getDomain() == null) cookie.setDomain(url.getHost());
                    // Each cookie goes into the default manager's store under the host URI built
                    // above; this is the static manager when installCookieHandler installed it.
                    cookieManager.getCookieStore().add(uri, cookie);
                }
            }
        }
    }

}
