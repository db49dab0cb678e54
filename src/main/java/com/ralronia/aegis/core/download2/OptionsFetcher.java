/*
 * Fetches download options for one video through a chain of threads. fetch stores the inputs and
 * callback and posts requestOptions to the worker thread. requestOptions parses the metadata and
 * selects a protocol on a temporary thread; then, on the main looper, it resolves a manifest
 * location and starts TrackExtractor with this object as listener. onTracksReady builds the
 * DownloadOptions2 result and onError maps failures to codes, and each outcome goes through
 * notifySuccess or notifyFailure, which post to the caller's looper. cancel clears the callback
 * and stops the worker thread, and the callback is read and called under the same instance lock.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.util.MpdUtils;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To fetch download options required by downloader.
 * */
public final class OptionsFetcher implements TrackExtractor.ExtractListener {
    private static final String TAG = "DOptF";

    /**
     * Runs fetch work off the caller's thread; it lives until cancel quits it, after which posted
     * tasks no longer run.
     */
    private final Handler workerHandler;
    private final android.os.HandlerThread workerThread;

    /**
     * Cleared by cancel; the notify methods check it under the instance lock, so a result arriving
     * after cancel is dropped.
     */
    private OptionsDownloader.Callback callback;

    private android.content.Context context;
    private String playbackInfo;
    private String token;
    private String metadata;
    /**
     * Set on each fetch to the calling thread's looper, so the caller must have a Looper, and
     * results come back on that thread.
     */
    private Handler callbackHandler;

    private LicenseValidator metaInfo;
    private String playerId;
    private String language;

    public OptionsFetcher() {
        workerThread = new android.os.HandlerThread("OpF");
        workerThread.start();
        workerHandler = new android.os.Handler(workerThread.getLooper());
        callback = null;
    }

    /**
     * The inputs and callback are kept in shared fields, so the worker task and later listener
     * calls read whatever the latest fetch stored.
     */
    public synchronized void fetch(final android.content.Context context, String playbackInfo, String token, String metadata, String playerId, String language, OptionsDownloader.Callback callback) {
        callbackHandler = new android.os.Handler(Looper.myLooper());

        this.playbackInfo = playbackInfo;
        this.token = token;
        this.metadata = metadata;
        this.context = context;
        this.playerId = playerId;
        this.language = language;
        this.callback = callback;

        workerHandler.post(() -> {
            try {
                requestOptions();
            } catch (MetadataException | IOException | IllegalArgumentException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                int code;
                // UnsupportedEncodingException is an IOException, so it is checked explicitly to
                // give 3106 like metadata and argument errors; other IOExceptions give 5130.
                if (e instanceof MetadataException
                        || e instanceof IllegalArgumentException
                        || e instanceof UnsupportedEncodingException) {
                    code = 3106;
                } else {
                    code = 5130;
                }
                notifyFailure(new ErrorDescription(code, ErrorMessages.messageFor(code), -1),
                        e);
            }
        });
    }

    public synchronized void cancel() {
        callback = null;
        workerThread.quit();
    }

    private void requestOptions() throws MetadataException, IOException {
        // Parsing the metadata here lets a MetadataException reach fetch's handler; the later
        // steps run on other threads and only log their own exceptions.
        metaInfo = new LicenseValidator(this.metadata);
        // we only support dash here
        android.os.HandlerThread thread = new android.os.HandlerThread("bgThread");
        thread.start();

        // create a Handler associated with this new HandlerThread
        android.os.Handler handler = new android.os.Handler(thread.getLooper());

        // Protocol selection runs on the short-lived bgThread, then the manifest and extraction
        // steps move to the main looper.
        handler.post(() -> {
            try {
                final String protocol = selectProtocol(metaInfo);
                // be sure to do it in main thread
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    try {
                        // Only "dash" is accepted; a null protocol, returned when no usable dash
                        // entry exists, reports 1222.
                        if (protocol == null || !protocol.equals("dash")) {
                            notifyFailure(new ErrorDescription(1222, ErrorMessages.messageFor(1222), -1)
                                    , null);
                        } else {
                            // manifest location, replaced by a local copy when one is written
                            String manifestLocation = metaInfo.getDashManifest();

                            try {
                                // A local copy of the manifest written from the metadata replaces
                                // the remote location when one is produced; a failure is reported
                                // to CacheStore and the metadata's location is kept.
                                String vidMediaId = VdoUtils.decodeVideoId(playbackInfo);
                                Uri localFile = MpdUtils.writeManifestFile(context, vidMediaId, metadata);

                                if (localFile != null) {
                                    manifestLocation = localFile.toString();
                                }
                            } catch (Exception e) {
                                CacheStore.getInstance(context).report(e, null,true);
                            }

                            // no manifest location available
                            if (manifestLocation == null) {
                                notifyFailure(new ErrorDescription(3107, ErrorMessages.messageFor(3107), -1),
                                        null);
                            } else {
                                new TrackExtractor().startExtraction(context, manifestLocation, this);
                            }
                        }
                    } catch (Exception e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                });
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        });

        // quits once the posted task has run
        thread.quitSafely();
    }

    /**
     * Posted to the caller's thread and checked under the lock, so it cannot call a callback that
     * cancel has already cleared.
     */
    private void notifySuccess(final DownloadOptions options) {
        callbackHandler.post(() -> {
            synchronized (OptionsFetcher.this) {
                if (callback != null) {
                    callback.onOptionsReceived(options);
                }
            }
        });
    }

    private void notifyFailure(final ErrorDescription errorDescription, final Throwable cause) {
        callbackHandler.post(() -> {
            synchronized (OptionsFetcher.this) {
                if (callback != null) {
                    callback.onOptionsNotReceived(errorDescription);
                }
            }
        });
    }

    /**
     * Returns "dash" only when the metadata lists it, license servers exist and Widevine is
     * supported on the device; otherwise returns null.
     */
    private String selectProtocol(LicenseValidator meta) {
        String[] protocols = meta.getTechValues();
        VdoUtils.logInfo(TAG, Arrays.toString(protocols));
        for (String prot : protocols) {
            // check if dash protocol is available before picking it
            if ("dash".equals(prot) && meta.getLicenseServers() != null && VdoUtils.isWidevineSupported()) {
                return "dash";
            }
        }
        return null;
    }

    private static String encodeRequest(String playbackInfo, String credential) throws UnsupportedEncodingException, JSONException {
        JSONObject req = new JSONObject();
        // A JWT-shaped credential goes under "jwt" and any other non-null one under "otp"; null
        // throws IllegalArgumentException, which onTracksReady maps to 3106. The request is UTF-8
        // JSON, Base64 encoded URL-safe with no line wraps.
        if (credential != null && VdoUtils.isJwt(credential)) {
            req.put("jwt", credential);
        } else if (credential != null) {
            req.put("otp", credential);
        } else {
            throw new IllegalArgumentException();
        }
        req.put("playbackInfo", playbackInfo);
        return android.util.Base64.encodeToString(req.toString().getBytes("UTF-8"), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
    }

    //---------TrackExtractor.ExtractListener impl
    @Override
    public void onTracksReady(String manifestUrl, TrackList trackList) {
        try {
            // The encoded request is placed into the license server URLs through replaceAuthToken.
            String token = VdoUtils.replaceAuthToken(metaInfo.getLicenseServers(), encodeRequest(playbackInfo, this.token));
            String scrubUrl = metaInfo.getScrubbingPreviewUrl(null);
            String playbackSpecId;

            // The first comma-separated fallback license server is used as playbackSpecId.
            String[] fidservers = metaInfo.getFallbackLicenseServers().split(",");
            if (fidservers.length > 0) {
                playbackSpecId = fidservers[0];
            } else {
                playbackSpecId = null;
            }

            // Compared by reference, so only the TrackList.EMPTY instance counts as having no
            // tracks, and that case reports 3108.
            if (trackList == TrackList.EMPTY) {
                notifyFailure(new ErrorDescription(3108, ErrorMessages.messageFor(3108), -1),
                        null);
                return;
            }

            String mediaId = VdoUtils.decodeVideoId(playbackInfo);
            MediaInfo mediaInfo = new MediaInfo(3, mediaId, metaInfo.getTitle(), metaInfo.getDescription(), metaInfo.getDurationMillis() / 1000);
            // Bundles the credential, media id and playback info as JSON; createSessionConfig
            // reads a "token" field from a record's drmToken in this same form.
            String drmToken = new JSONObject().put("token", this.token).put("videoId", mediaId).put("playbackInfo", playbackInfo).toString();

            ArrayList captions = new ArrayList<>();
            metaInfo.getCaptions(captions);

            ArrayList chapters = new ArrayList<>();
            // getCaptions fills the list passed to it, while getChapters's return value is kept
            // and replaces the empty list.
            chapters = metaInfo.getChapters(chapters);

            DownloadOptions downloadOptions = new DownloadOptions2(mediaId, mediaInfo, trackList.tracks, metadata, manifestUrl, playbackSpecId, token, scrubUrl, drmToken, captions, chapters, playerId, language);
            notifySuccess(downloadOptions);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            int code;
            // Same mapping as in fetch: JSON, argument and encoding failures give 3106, other
            // IOExceptions give 5130.
            if (e instanceof JSONException
                    || e instanceof IllegalArgumentException
                    || e instanceof UnsupportedEncodingException) {
                code = 3106;
            } else {
                code = 5130;
            }
            notifyFailure(new ErrorDescription(code, ErrorMessages.messageFor(code), -1),
                    e);
        }
    }

    @Override
    public void onError(IOException error) {
        VdoUtils.logError(TAG, Log.getStackTraceString(error));
        int code;
        // Extraction failures give 3106 only for encoding errors and 5130 for any other
        // IOException.
        if (error instanceof UnsupportedEncodingException) {
            code = 3106;
        } else {
            code = 5130;
        }

        notifyFailure(new ErrorDescription(code, ErrorMessages.messageFor(code), -1),
                error);
    }
}
