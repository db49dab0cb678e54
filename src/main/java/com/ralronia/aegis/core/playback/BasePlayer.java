/*
 * Drives a Media3 Player for a protected-video session and reports its progress, tracks, errors
 * and state to registered playback listeners. setSession parses the session metadata, runs the ADB
 * check and hands off to the subclass's prepareSession. A MSG_START_PLAYBACK message then runs
 * startPlayback, which saves the track-selection parameters, calls prepareMedia to build, cap and
 * prepare the media item, and calls restorePosition to seek. Player.Listener callbacks and two
 * local broadcast receivers turn events into MSG_* messages on a main-looper Handler, and
 * handleMessage dispatches them, dropping most once stop() has set the stopped flag. The exception
 * receiver picks between a one-time fallback to the L3 DRM level, a single generic retry, a
 * metadata retry broadcast and an error report; stop() unregisters the receivers, setSession
 * registers them again and destroy() releases the handlers and the background thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.ExternalDisplayMonitor;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.ErrorKey;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.adb.AdbChecker;
import com.ralronia.aegis.core.adb.AdbMonitor;
import com.ralronia.aegis.core.prefs.PreferenceStore;
import com.ralronia.aegis.core.subtitle.SubtitleData;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.core.watermark.SubtitleEntry;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own MSG_* messages through Handler.Callback and ADB changes through AdbListener;
 * subclasses supply the media item, the error mapping, offline preparation and session
 * preparation.
 */
public abstract class BasePlayer implements  PlayerApi, Handler.Callback, AdbMonitor.AdbListener {
    /**
     * Log tag, also passed as the analytics tag when errors and retries are logged.
     */
    private static final String TAG = "VdoExo";

    /**
     * Package-visible, unlike the codes below; both are handled in handleMessage like the private
     * ones.
     */
    static final int MSG_LOAD_ERROR = 1;
    static final int MSG_START_PLAYBACK = 2;
    private static final int MSG_LOADED = 101;
    private static final int MSG_PLAYBACK_BUFFERING = 102;
    private static final int MSG_ERR = 103;
    private static final int MSG_TRACKS_CHANGED = 104;
    private static final int MSG_PLAYER_STATE_CHANGED = 105;
    private static final int MSG_PLAYBACK_ENDED = 106;
    private static final int MSG_SPEED_CHANGED = 107;
    private static final int MSG_EXO_PLAYER_ERR = 108;
    private static final int MSG_TIMELINE_CHANGED = 109;
    /**
     * Delay between progress-ticker runs, in milliseconds.
     */
    private static final long MSG_PROGRESS_TICKER_MS = 500L;

    /**
     * May be null, in which case the guarded analytics calls are skipped.
     */
    final AnalyticsSession logger;
    /**
     * Current session; null before setSession and after stop(), and several paths return early or
     * skip listeners while it is null.
     */
    PlayerApi.SessionConfig session;
    protected Context context;
    /**
     * Copy-on-write set: listeners can be added or removed while a notify loop iterates, and
     * adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> playbackEventListeners;

    private SurfaceView surfaceView;

    /**
     * Weak references cast where they are used: listenerRef to SubtitleListener, viewListenerRef
     * to VideoSizeListener and textOutputRef to TextOutput; get() is called on them without a null
     * check, so each must be set before the path that reads it runs.
     */
    WeakReference listenerRef;
    private WeakReference viewListenerRef;
    private WeakReference textOutputRef;

    /**
     * Watches for ADB being switched on during a session; replaced on each setSession and stopped
     * by stop().
     */
    private AdbMonitor adbMonitor;
    private final Player player;
    /**
     * Store of saved resume positions and offline flags, keyed by media id or playbackKey.
     */
    private final CacheStore resumeStore;
    /**
     * Built from the session metadata in setSession; supplies the license-related error codes, a
     * desired bitrate and fallback title, description and poster URLs.
     */
    LicenseValidator mediaSource;
    /**
     * Allows one generic retry; cleared when that retry is made and set again each time the player
     * reaches STATE_READY.
     */
    private boolean retryAllowed = true;
    /**
     * DRM security level handed to buildMediaItem; starts at L1 and the exception receiver moves
     * it to L3 once for a license-related failure before anything has played.
     */
    protected PlayerUtils.DrmSecurityLevel retryState = PlayerUtils.DrmSecurityLevel.L1;
    /**
     * Guards session in restorePosition and in the background position save, since stop() can
     * clear session between a post and its run.
     */
    private final Object lock = new Object();
    /**
     * Set from play-protocol broadcasts; while true, the L3 fallback in the exception receiver is
     * skipped.
     */
    private boolean enfBlocked = false;
    /**
     * Parsed subtitle files keyed by URL, shared by the search threads.
     */
    private final ConcurrentHashMap subtitleCache = new ConcurrentHashMap();
    /**
     * Main-looper handler that delivers every MSG_* to handleMessage and runs the progress ticker;
     * nulled by destroy().
     */
    Handler handler;
    /**
     * Background thread and handler used only to save resume positions after a seek.
     */
    private final HandlerThread handlerThread;
    private Handler playbackHandler;
    /** Playback states */
    private volatile int playerState = Player.STATE_IDLE;
    /**
     * Lets beginPlayback send its load message and start the ticker once per session; reset by
     * stop().
     */
    private volatile boolean started = false;
    /**
     * Once true, load errors are no longer reported and player errors go to MSG_ERR instead of
     * MSG_LOAD_ERROR.
     */
    private volatile boolean startRequested = false;
    /**
     * Checked by handleMessage to drop start, loaded, error, load-error and ended messages after
     * stop(); setSession clears it.
     */
    volatile boolean stopped = false;
    /**
     * Set by release(); turns start messages into no-ops and suppresses errors with code 6121.
     */
    private boolean released = false;
    /**
     * Totals from "action_vdo_tc_tp" broadcasts, exposed through getPlaybackProperty; a
     * totalPlayed of 0 marks a session where nothing has played, which gates the L3 fallback and
     * decides which codes the generic retry covers.
     */
    private long totalPlayed = 0;
    private long totalCovered = 0;
    /**
     * Last caption visibility sent to analytics, so only changes are logged.
     */
    private boolean captionVisible = false;
    /**
     * Read in prepareMedia for config options and the audio-only flag without a null check, so it
     * must be set before media is prepared.
     */
    PlayerOption playerOption;
    /**
     * Working copy of the player's track-selection parameters, captured in startPlayback; each
     * change is built from it and then pushed to the player, and computeAdaptive reads it instead
     * of asking the player.
     */
    private TrackSelectionParameters trackSelectionParameters;
    /**
     * Session track selections applied on the first tracks change of a streaming session; cleared
     * after use and set to null for non-live offline sessions.
     */
    Track[] restoreTracks;
    /**
     * Key under which the resume position is loaded and stored; computed in restorePosition.
     */
    String playbackKey;
    String mediaTitle;
    String mediaDescription;
    /**
     * Media duration in ms, compared with positions in seekTo, prepareMedia and restorePosition;
     * stop() sets it to 0, and with 0 restorePosition's test 0 - pos <= 5000 holds for any pos of
     * -5000 or more, so a non-live session seeks to 0.
     */
    long duration;
    MediaInfo currentMedia;
    /**
     * License error details from "action_license_error_response"; a missing message extra leaves
     * this null.
     */
    String licenseErrorMsg = "";
    int licenseErrorCode;
    boolean licenseWasRenewal = false;
    /**
     * When set, decides whether to play once an auto-resume position beyond 2 s has been restored.
     */
    private AutoResumeCallback autoResumeCallback;
    /**
     * Caption descriptions for the session; used for the default caption, the saved-language check
     * and to map the selected caption to its file URL for search.
     */
    final ArrayList<Caption> captionList;

    /**
     * Common player initialization
     *
     * @param context the context for the activity of the player
     * @param player  the player object
     * @param surfaceView the surfaceView for video output
     * @param logger the analytics session, may be null
     */
    BasePlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSession logger) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.player = player;
        // Created on the main looper with this as callback, so MSG_* messages posted from any
        // thread are handled on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);

        // Started here and quit in destroy().
        this.handlerThread = new HandlerThread("VdoExo");
        this.handlerThread.start();
        this.playbackHandler = new Handler(this.handlerThread.getLooper());

        this.playbackEventListeners = new CopyOnWriteArraySet<>();
        this.captionList = new ArrayList<>();
        this.logger = logger;
        this.resumeStore = CacheStore.getInstance(context);
        // Receivers are active from construction; stop() unregisters them and setSession registers
        // them again after a stop.
        registerReceivers();
    }

    /** Registers the exception and playback receivers; stop() unregisters them. */
    private void registerReceivers() {
        IntentFilter exceptionFilter = new IntentFilter("action_vdo_playback_exception");
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(exceptionReceiver, exceptionFilter);
        IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addAction("action_vdo_tc_tp");
        playbackFilter.addAction("action_play_protocol");
        playbackFilter.addAction("action_license_error_response");
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver, playbackFilter);
    }

    /**
     * Handles totals, play-protocol and license-error broadcasts by updating fields or, for a
     * failed display scan, stopping playback with an error.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Missing extras default to 0, which resets the stored total.
            if ("action_vdo_tc_tp".equals(action)) {
                totalPlayed = intent.getLongExtra("vdo_total_played", 0);
                totalCovered = intent.getLongExtra("vdo_total_covered", 0);
            }
            else if ("action_play_protocol".equals(action))
            {
                if (intent.hasExtra("enf_blocked"))
                    enfBlocked = intent.getBooleanExtra("enf_blocked", false);
                if (intent.hasExtra("display_scanner")) {
                    // True resumes play; false pauses, clears the media items and raises a
                    // synthetic ExoPlaybackException carrying error code 1204.
                    boolean scanningRequired = intent.getBooleanExtra("display_scanner", false);
                    player.setPlayWhenReady(scanningRequired);
                    if (!scanningRequired) {
                        player.clearMediaItems();
                        ExoPlaybackException exception = ExoPlaybackException.createForUnexpected(new RuntimeException("Display error"), 1204);
                        // Mapped by the subclass and sent as MSG_EXO_PLAYER_ERR, which becomes a
                        // load error before startRequested and a playback error after it.
                        PlaybackError playbackError = toPlaybackError(exception);
                        handler.obtainMessage(MSG_EXO_PLAYER_ERR, playbackError).sendToTarget();
                    }
                }
                if (intent.hasExtra("external_display_events")) {
                    String externalDisplay = intent.getStringExtra("external_display_events");
                    // Forwarded to analytics as the raw string.
                    if(logger != null) logger.recordExternalDisplay(externalDisplay);
                }
                // Read again with the current value as default, so an action without this extra
                // keeps enforcement as it was.
                enfBlocked = intent.getBooleanExtra("enf_blocked", enfBlocked);
            }
            else if ("action_license_error_response".equals(action)) {
                // Missing extras give false, null and 0.
                licenseWasRenewal = intent.getBooleanExtra("vdo_license_was_renewal_request", false);
                licenseErrorMsg = intent.getStringExtra("vdo_license_error_msg");
                licenseErrorCode= intent.getIntExtra("vdo_license_error_code", 0);
            }
        }
    };

    /**
     * Turns exceptions broadcast under "action_vdo_playback_exception" into a retry, a fallback to
     * the L3 DRM level, a metadata retry request or an error message.
     */
    private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        // UnsupportedDrmException maps to 1251 for an unsupported scheme and 6151 for any other
        // reason; every other exception maps to 6101.
        private int toDrmErrorCode(Exception error){
            if(error instanceof UnsupportedDrmException){
                UnsupportedDrmException caughtException = (UnsupportedDrmException) error;
                return caughtException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ?
                        1251 : 6151;
            }
            return 6101;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A missing extra yields null, which is handed to toPlaybackError as is.
            PlaybackException e = (PlaybackException) intent.getSerializableExtra("vdo_playback_exception");
            PlaybackError playbackError = toPlaybackError(e);

            // After release(), errors with code 6121 are dropped without a report.
            if (released && playbackError.code == 6121){
                return;
            }
            else if (playbackError.code == 2036 ||
                    playbackError.code == 2039) {
                Intent licenseRetry = new Intent("vdo-action-retry-playback");
                if(PlayerUtils.INSTANCE.isJson(session.metadata)) {
                    licenseRetry.putExtra("retry-meta-end-point", "/api/meta/");
                }
                else {
                    licenseRetry.putExtra("retry-meta-end-point", "/api/meta/o/");
                }
                licenseRetry.putExtra("error", playbackError);
                LocalBroadcastManager.getInstance(context).sendBroadcast(licenseRetry);

                return;
            }
            List<Integer> licenseRelatedErrors = new ArrayList<>();
            // If the validator throws, the list stays empty: no code then counts as
            // license-related, so the L3 fallback is skipped and no code is removed from the retry
            // list.
            try {
                licenseRelatedErrors = mediaSource.getErrorCodesAL3();
            } catch (Exception ex) {
                VdoUtils.logError(TAG, Log.getStackTraceString(ex));
            }
            // Fallback rule: nothing played yet, enforcement not blocked, a license-related code
            // and still at L1. Example: a first license failure at L1 switches to L3 and
            // re-prepares; the same failure again finds L3, skips this block, and because
            // totalPlayed is 0 its code is removed from the retry list below, so it is reported as
            // an error.
            if (totalPlayed == 0 && !enfBlocked && licenseRelatedErrors.contains(playbackError.code) && retryState == PlayerUtils.DrmSecurityLevel.L1) {
                logRetry(playbackError);
                retryState = PlayerUtils.DrmSecurityLevel.L3;
                try {
                    // Re-prepares the media, and buildMediaItem now receives L3.
                    prepareMedia();
                } catch (Exception ex) {
                    String trace = Log.getStackTraceString(ex);
                    VdoUtils.logError(TAG, trace);
                    ErrorDetail errorDetail = new ErrorDetail("retryfail", -1, null, trace);
                    // Same code mapping as a failed start in handleMessage; as a load error it is
                    // reported only if no load result has gone out yet.
                    int code = toDrmErrorCode(ex);
                    PlaybackError retryError = new PlaybackError(code,
                            ErrorMessages.messageFor(code), errorDetail);
                    handler.obtainMessage(MSG_LOAD_ERROR, retryError).sendToTarget();
                }
                return;
            }

            // Mutable copy, so removing codes leaves the shared array untouched.
            List<Integer> retrySupportedErrorCodes = new ArrayList<>(Arrays.asList(ErrorCodes.RETRYABLE_ERROR_CODES));
            // Before any playback, license-related codes are left to the L3 path above instead of
            // the generic retry.
            if (totalPlayed == 0) {
                retrySupportedErrorCodes.removeAll(licenseRelatedErrors);
            }

            // One generic retry per READY cycle: the flag is cleared here and set again only when
            // the player next reaches STATE_READY, so a second failure before that is reported.
            if (retryAllowed && retrySupportedErrorCodes.contains(playbackError.code)) {
                retryAllowed = false;
                logRetry(playbackError);
                retry();
            }
            else {
                // Routed through MSG_EXO_PLAYER_ERR so handleMessage chooses between load error
                // and playback error.
                handler.obtainMessage(MSG_EXO_PLAYER_ERR, playbackError).sendToTarget();
            }
        }
    };

    /**
     * Null listeners are ignored.
     */
    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackEventListeners.add(listener);
        }
    }

    /**
     * Called from setSession once the ADB check passes, with the session already stored.
     */
    protected abstract void prepareSession(PlayerApi.SessionConfig sessionConfig);

    @Override
    public void load(VdoInitParams vdoInitParams) {
    }

    /**
     * Maps a Media3 exception to this player's error code and detail; the exception receiver may
     * pass null.
     */
    protected abstract PlaybackError toPlaybackError(PlaybackException e);

    /**
     * Builds the item for the session; prepareMedia passes a main-thread handler, the device id
     * from VdoUtils as userAgent and the current retry security level.
     */
    protected abstract MediaItem buildMediaItem(Handler mainHandler, String userAgent, PlayerUtils.DrmSecurityLevel securityLevel);

    /**
     * Called by prepareMedia for non-live offline sessions, before caption and bitrate settings
     * are applied.
     */
    protected abstract void prepareOffline();

    @Override
    public Track[] getAvailableTracks() {
        return listAvailableTracks();
    }

    @Override
    public long getBufferedTime() {
        return this.player != null ? this.player.getBufferedPosition() : 0;
    }

    @Override
    public long getCurrentLiveOffset(){
        return player.getCurrentLiveOffset();
    }

    @Override
    public MediaInfo getCurrentMedia(){
        return this.currentMedia;
    }

    @Override
    public int getCurrentMediaItemIndex(){ return player.getCurrentMediaItemIndex(); }

    @Override
    public long getCurrentTime() {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        // Wraps the player's timeline in a new ExoTimeline on each call.
        return new ExoTimeline(player.getCurrentTimeline());
    }

    @Override
    public long getDuration() {
        return this.player != null ? this.player.getDuration() : 0;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Without a player, reports the session's autoplay setting, or false when there is no
        // session.
        return player != null ? player.getPlayWhenReady() : this.session != null && this.session.initParams.autoplay;
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return lookupProperty(key);
    }

    @Override
    public float getPlaybackSpeed() {
        return this.player != null ? this.player.getPlaybackParameters().speed : 1.0f;
    }

    /**
     * Returns the Media3 numbers for buffering (2), ready (3) and ended (4); idle, any other state
     * and a missing player all give 1.
     */
    @Override
    public int getPlaybackState() {
        if (this.player != null) {
            switch (this.player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    return 2;
                case Player.STATE_READY:
                    return 3;
                case Player.STATE_ENDED:
                    return 4;
                default:
                    return 1;
            }
        } else {
            return 1;
        }
    }

    @Override
    public Track[] getSelectedTracks() {
        return collectSelectedTracks();
    }

    /**
     * Runs on the main thread for each MSG_* code; returns true for the codes it knows and false
     * for others so the message counts as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // A start arriving after stop() or release() is skipped.
            case MSG_START_PLAYBACK: {
                if (stopped || released) {
                    VdoUtils.logInfo(TAG, "stopped or released, skip start");
                    break;
                }
                try {
                    // Any exception or NoClassDefFoundError thrown while starting becomes a load
                    // error, with the same code mapping as the exception receiver.
                    startPlayback();
                }
                catch (Exception | NoClassDefFoundError err) {
                    String trace = Log.getStackTraceString(err);
                    VdoUtils.logError(TAG, trace);
                    ErrorDetail errorDetail = new ErrorDetail("startFail", -1, null, trace);
                    int code;
                    if (err instanceof UnsupportedDrmException) {
                        UnsupportedDrmException caughtException = (UnsupportedDrmException) err;
                        code = caughtException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                        ? 1251
                        : 6151;
                    }
                    else code = 6101;
                    PlaybackError playbackError = new PlaybackError(code,
                            ErrorMessages.messageFor(code), errorDetail);
                    handler.obtainMessage(MSG_LOAD_ERROR, playbackError).sendToTarget();
                }
                return true;
            }

            // Marks the load as reported, so later player errors go to MSG_ERR; obj is the Boolean
            // from beginPlayback, true when it came from the first STATE_READY.
            case MSG_LOADED:
                if (stopped) {
                    return true;
                }
                this.startRequested = true;
                notifyLoaded((Boolean) msg.obj);
                // Subtitle overlays in the session are decoded after listeners hear about the
                // load; decoding errors are only logged.
                String encodedSubtitles = session.encodedSubtitles;
                if (encodedSubtitles != null) {
                    try {
                        loadSubtitlesFromBase64(encodedSubtitles);
                    } catch (JSONException | UnsupportedEncodingException ex) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                    }
                }
                return true;

            // Buffering transitions are posted by the player listener but consumed without action.
            case MSG_PLAYBACK_BUFFERING:
                return true;

            case MSG_ERR:
                if (stopped) {
                    return true;
                }
                notifyError((PlaybackError) msg.obj);
                return true;

            // Reported at most once per session: the first load error sets startRequested and any
            // later one is dropped, as is a load error arriving after MSG_LOADED.
            case MSG_LOAD_ERROR:
                if (stopped) {
                    return true;
                }
                if (!startRequested) {
                    this.startRequested = true;
                    notifyLoadError((PlaybackError) msg.obj);
                }
                return true;

            // arg1 is playWhenReady as 1 or 0 and arg2 the Media3 playback state; this case runs
            // even after stop().
            case MSG_PLAYER_STATE_CHANGED:
                notifyPlayerState(msg.arg1 != 0, msg.arg2);
                return true;

            case MSG_PLAYBACK_ENDED:
                if (stopped) {
                    return true;
                }
                notifyMediaEnded();
                return true;

            // obj is the pair of available and selected tracks built in onTracksChanged.
            case MSG_TRACKS_CHANGED:
                try {
                    Pair<Track[], Track[]> pair = (Pair<Track[], Track[]>) msg.obj;
                    notifyTracksChanged(pair.first, pair.second);
                } catch (ClassCastException ex) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                }
                return true;

            case MSG_SPEED_CHANGED:
                notifySpeedChanged((float) msg.obj);
                return true;

            // The choice is made when this message runs, so a MSG_LOADED handled earlier turns the
            // error into a playback error, and before that it becomes a load error.
            case MSG_EXO_PLAYER_ERR:
                VdoUtils.logError(TAG, "exo error");
                if (!startRequested) {
                    handler.obtainMessage(MSG_LOAD_ERROR, msg.obj).sendToTarget();
                }
                else  {
                    handler.obtainMessage(MSG_ERR, msg.obj).sendToTarget();
                }
                return true;

            // obj pairs the wrapped timeline with the Media3 change reason.
            case MSG_TIMELINE_CHANGED:
                Pair<VdoTimeLine, Integer> timelineChange = (Pair<VdoTimeLine, Integer>) msg.obj;
                notifyTimelineChanged(timelineChange.first, timelineChange.second);
                return true;

            default:
                return false;
        }
        // Reached only through the break in the start case when the start is skipped.
        return true;
    }

    /**
     * Computed from the saved parameters, not queried from the player.
     */
    @Override
    public boolean isAdaptive() {
        return computeAdaptive();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentWindowDynamic(){
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    /**
     * Posts error 1202 and then posts stop() to the same main handler, so the error is handled
     * while stopped is still false and listeners receive it before stop() clears the session.
     */
    @Override
    public void onAdbEnabled() {
        ErrorDetail errorDetail = new ErrorDetail("adb", -1, null, null);
        PlaybackError playbackError = new PlaybackError(1202, ErrorMessages.messageFor(1202), errorDetail);
        handler.obtainMessage(MSG_ERR, playbackError).sendToTarget();
        handler.post(this::stop);
    }

    /**
     * Only sets the flag: later start messages are skipped and 6121 errors are ignored; the player
     * itself is left as it is.
     */
    @Override
    public void release() {
        this.released = true;
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackEventListeners.remove(listener);
        }
    }

    /**
     * Re-prepares the player and resumes play; used by the exception receiver for its single
     * generic retry.
     */
    @Override
    public void retry() {
        if (this.player != null) {
            this.player.prepare();
            this.player.setPlayWhenReady(true);
        }
    }

    /**
     * The selected caption's position among available text tracks is used as an index into
     * captionList, so both must be in the same order; no selected caption gives
     * CAPTION_NOT_SELECTED, and an index past the end of captionList gives no callback.
     */
    @Override
    public void searchInSelectedSubtitle(String searchTerm, SubtitleSearchListener listener) {
        int caption = selectedCaptionIndex();
        if(caption < 0) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
        } else if(caption < captionList.size()) {
            searchSubtitles(captionList.get(caption).getUrl(), searchTerm, listener);
        }
    }

    /**
     * Logs the seek in whole seconds: the cast applies to pos before the division, so 125400 ms
     * logs 125.
     */
    @Override
    public void seekTo(long pos) {
        try {
            if(logger != null) AnalyticsHelper.logSeek(logger, true, (int) pos/1000);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (this.player != null) {
            this.player.seekTo(pos);
            // Resume positions are saved only for sessions with a media id.
            if (!VdoUtils.isNullOrEmpty(this.session.initParams.mediaId)) {
                // Read here on the calling thread, so the background task below never touches the
                // player.
                final long currentPosition = player.getCurrentPosition();

                // Saved on the background thread under lock; session is checked again because
                // stop() may have cleared it before the task runs.
                playbackHandler.post(() -> {
                    long newPosition = currentPosition;
                    synchronized(lock) {
                        if (session == null) {
                            return;
                        }
                        // For clipped media the player position is relative to the clip, so the
                        // clip start is added: with startTimeMs 30000 and position 5000, 35000 is
                        // stored.
                        if (session.initParams.clipped) {
                            newPosition += session.initParams.startTimeMs;
                        }

                        // Only positions that VdoUtils places in the middle segment of the
                        // duration are stored.
                        if (VdoUtils.isInMiddleSegment(newPosition, duration)) {
                            resumeStore.savePosition(session.initParams.mediaId, String.format("%s", newPosition));
                        }
                        // A seek in an offline session clears its offline flag in the store.
                        if(session.playbackMode != null && session.playbackMode.isOffline())
                            resumeStore.setOfflineFlag(session.initParams.mediaId, false);
                    }
                });
            }
        }
    }

    @Override
    public void seekToDefaultPosition() {
        this.player.seekToDefaultPosition();
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback){
        this.autoResumeCallback = autoResumeCallback;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady){
        if(this.player == null) return;

        // an idle, connected controller has to be prepared before it can play
        if (this.player instanceof MediaController) {
            final MediaController mediaController = (MediaController) this.player;
            if (mediaController.isConnected() && mediaController.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
        }
        this.player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Speeds of 0 or below fall back to PlaybackParameters.DEFAULT, speed 1.0; pitch stays 1.0 in
     * both cases.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (this.player != null) {
            final PlaybackParameters params;
            if (speed > 0.0f) params = new PlaybackParameters(speed, 1.0f);
            else params = PlaybackParameters.DEFAULT;
            player.setPlaybackParameters(params);
        }
    }

    /**
     * The first text track in the array decides caption-visibility analytics; only changes between
     * visible and hidden are logged, and captionVisible is updated only when a logger exists.
     */
    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (tracks == null || tracks.length == 0) {
            return;
        }
        for (Track t : tracks) {
            if (t.type == C.TRACK_TYPE_TEXT) {
                if (logger != null) {
                    // DISABLE_CAPTIONS is compared by identity, so only that constant counts as
                    // hiding captions.
                    if (t == Track.DISABLE_CAPTIONS) {
                        logger.recordStateChange("captionVisibilityFalse", "");
                        captionVisible = false;
                    }
                    else if (!captionVisible) {
                        logger.recordStateChange("captionVisibilityTrue", "");
                        captionVisible = true;
                    }
                }
                break;
            }
        }
        // Each track is applied on its own; a NullPointerException for one is logged and the rest
        // are still applied.
        for (Track t : tracks) {
            try {
                selectTrack(t);
            } catch (NullPointerException ex) {
                VdoUtils.logError(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public void stop() {
        // Setting stopped first makes handleMessage drop messages already queued. Receivers are
        // unregistered, so later broadcasts have no effect until setSession registers them again.
        stopped = true;
        // Only an ExoPlayer is paused here; a MediaController keeps its play state.
        if (player != null && player instanceof ExoPlayer) {
            setPlayWhenReady(false);
        }

        if(adbMonitor != null) adbMonitor.stop();
        // Removing the listener stops state, track and size callbacks from reaching this object.
        if(player != null) player.removeListener(playerListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(exceptionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
        // Session fields are cleared; retryState, enfBlocked, retryAllowed and restoreTracks keep
        // their values.
        this.session = null;
        this.playbackKey = null;
        this.mediaTitle = null;
        this.mediaDescription = null;
        this.duration = 0;
        this.currentMedia = null;
        captionList.clear();
        this.totalPlayed = 0;
        this.totalCovered = 0;

        // Reset so the next session can send its load message, start the ticker and report a load
        // error again.
        this.started = false;
        this.startRequested = false;
    }

    /**
     * Lists supported tracks of every type; k counts every group, including groups that contribute
     * no track, so a track's group index is its group's position in getGroups(), the same
     * numbering collectSelectedTracks uses.
     */
    private Track[] listAvailableTracks() {
        if (this.player == null) return new Track[0];
        final List<Track> trackList = new ArrayList<>();

        final Tracks tracks = this.player.getCurrentTracks();
        final ImmutableList<Tracks.Group> groups = tracks.getGroups();
        int k = 0;
        for (Tracks.Group trackGroup: groups) {
            final TrackGroup mediaTrackGroup =  trackGroup.getMediaTrackGroup();
            final int type = trackGroup.getType();
            String trackGroupId = mediaTrackGroup.id;

            for (int j = 0; j < mediaTrackGroup.length; j++){
                // The true argument also accepts tracks that exceed the device's reported
                // capabilities; video tracks are filtered afterwards through PlayerUtils.
                if(trackGroup.isTrackSupported(j, true)){
                    final Format format = mediaTrackGroup.getFormat(j);
                    // skip captions without a label and video tracks without a bitrate
                    if (type == C.TRACK_TYPE_TEXT &&
                            (format.label == null)) {
                        continue;
                    }
                    if (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                        continue;
                    }
                    // Built before the video support check and dropped if the format is
                    // unsupported.
                    final Track t = VdoUtils.createTrack(k, trackGroupId, j, type, format);
                    if (type == C.TRACK_TYPE_VIDEO) {
                        if (!PlayerUtils.INSTANCE.isFormatSupported(context, format)) continue;
                    }
                    trackList.add(t);
                }
            }
            k += 1;
        }
        return trackList.toArray(new Track[0]);
    }

    /**
     * Returns the position of the first selected text track among the available text tracks, or
     * -1. Example: available captions en, fr, de with fr selected gives 1.
     */
    private int selectedCaptionIndex() {
        int index = -1;
        Track[] listedTracks = getAvailableTracks();
        Log.i(TAG, listedTracks.length + " tracks available");
        ArrayList<Track> captionTracks = new ArrayList<>();
        for (Track track : listedTracks) {
            if (track.type == C.TRACK_TYPE_TEXT)
                captionTracks.add(track);
        }

        Track[] selectedTracks = getSelectedTracks();
        Track selectedCaption = null;
        for (Track track : selectedTracks) {
            if (track.type == C.TRACK_TYPE_TEXT) {
                selectedCaption = track;
                break;
            }
        }

        if(selectedCaption != null) {
            for (int i = 0; i < captionTracks.size(); i++) {
                Track track = captionTracks.get(i);
                if (track.equals(selectedCaption)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Selected groups are keyed by their position among all groups, so ids match
     * listAvailableTracks; unlike that method, no device support check is made here.
     */
    private Track[] collectSelectedTracks() {
        if(this.player == null) return new Track[0];
        final ImmutableList<Tracks.Group> trackGroupArray = this.player.getCurrentTracks().getGroups();

        Map<Integer, Tracks.Group> selectedTGA = new HashMap<>();
        int k = 0;
        for (Tracks.Group trackGroup: trackGroupArray) {
            if (trackGroup.isSelected()) {
                selectedTGA.put(k, trackGroup);
            }
            k = k + 1;
        }
        final List<Track> tracks = new ArrayList<>();
        for(Map.Entry<Integer, Tracks.Group> entry: selectedTGA.entrySet()){
            final TrackGroup trackGroup = entry.getValue().getMediaTrackGroup();
            final int type = entry.getValue().getType();
            String trackGroupId = trackGroup.id;
            for (int j = 0; j < trackGroup.length; j++) {
                if (entry.getValue().isTrackSelected(j)) {
                    final Format format = trackGroup.getFormat(j);
                    // skip captions without a label and video tracks without a bitrate
                    if (type == C.TRACK_TYPE_TEXT && (format.label == null)) {
                        continue;
                    }
                    if (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                        continue;
                    }
                    final Track t = VdoUtils.createTrack(entry.getKey(), trackGroupId, j, type, format);
                    tracks.add(t);
                }
            }
        }
        return tracks.toArray(new Track[0]);
    }

    /**
     * Returns false before startPlayback has saved parameters, when a bitrate is forced, for
     * offline sessions or when any video override exists; true otherwise.
     */
    private boolean computeAdaptive() {
        TrackSelectionParameters params = this.trackSelectionParameters;
        if(params == null){
            return false;
        }
        // explicitly forced bitrate selection
        if(params.forceHighestSupportedBitrate || params.forceLowestBitrate){
            return false;
        }

        // offline videos are always non-adaptive
        if(this.session != null && this.session.playbackMode != null && this.session.playbackMode.isOffline()){
            return false;
        }

        // if at least one track-type is forced, assuming non-adaptive w.r.t that track
        Map<TrackGroup, TrackSelectionOverride> map = params.overrides;
        if(!map.isEmpty()){
            for(TrackGroup trackGroup: map.keySet()){
                if(trackGroup.type == C.TRACK_TYPE_VIDEO){
                    // video adaptation is explicitly deactivated
                    return false;
                }
            }
        }
        return true;
    }

    // This occurs on the main thread
    private void startPlayback(){
        // A restored session keeps its prepared player: listeners are attached and
        // beginPlayback(false) runs at once. Otherwise the surface and items are cleared and
        // prepareMedia runs, and beginPlayback waits for the first STATE_READY.
        if (session == null) return;

        // Must come before prepareMedia, which builds every change on the saved parameters.
        saveTrackParameters();
        boolean playback = this.session.restored;
        if (!playback) {
            this.player.clearVideoSurface();
            this.player.clearMediaItems();
            prepareMedia();
        }

        // Attached after preparing; attachPlayerListeners covers a restored player that is already
        // READY.
        attachPlayerListeners();
        // Passing false gives notifyLoaded an isCached of false, so applyBitrateLimits does not
        // run on this path.
        if (playback) { beginPlayback(false); }
    }
    /**
     * Nothing is sent while session is null.
     */
    private void notifyMediaEnded() {
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            if(session != null){
                listener.onMediaEnded(session.initParams);
            }
        }
    }

    private void saveTrackParameters() {
        this.trackSelectionParameters = this.player.getTrackSelectionParameters();
    }

    /**
     * Removing first keeps a single ticker chain; the ticker re-posts itself.
     */
    private void scheduleProgress() {
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    private void sendStartMessage(final boolean isPlaying){
        handler.obtainMessage(MSG_LOADED, isPlaying).sendToTarget();
    }

    @Override
    public void setListenerRef(WeakReference listenerRef){
        this.listenerRef = listenerRef;
    }

    /**
     * Logs a retried error as a copy whose detail has its extra flag set to true, leaving the
     * original unchanged; logging failures are written to the log and do not stop the retry.
     */
    private void logRetry(PlaybackError playbackError){
        try {
            ErrorDetail originalDetail = playbackError.details;
            ErrorDetail playbackEventLoggedDetail = new ErrorDetail(
                    originalDetail.tag,
                    originalDetail.code,
                    originalDetail.cause,
                    originalDetail.trace,
                    true);
            PlaybackError playbackEventLoggedError = new PlaybackError(playbackError.code, playbackError.message, playbackEventLoggedDetail);
            if(logger != null) AnalyticsHelper.logError(logger, TAG, VdoUtils.getNetworkTypeName(context), playbackEventLoggedError);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    // This occurs on the main thread
    private void prepareMedia() {
        // Uses session, playerOption, mediaSource and the saved trackSelectionParameters, so
        // setSession and saveTrackParameters must have run.
        if (session == null) {
            return;
        }
        Uri poster = null;
        if(!session.live) {
            // prepare using offline uri or restore track selection
            if (session.playbackMode.isOffline()) {
                prepareOffline();
            }
            restoreTracks = session.playbackMode.isOffline() ? null : session.selectedTracks;
        }
        
        // Caption language order: the saved preference when the conserve option is on, the session
        // is not live and captionList has that language; then the session's caption language; then
        // preferredCaptionsLanguage; then the default caption's language. Example: conserve on
        // with a saved "fr" missing from captionList falls through to the session language.
        Caption defaultCaption = VdoUtils.getDefaultCaption(context, captionList);

        String preferredLanguage = session.initParams.preferredCaptionsLanguage;
        String sessionCaptionLanguage = session.captionLanguage;
        final String lang = PreferenceStore.getInstance().getCaptionLanguage(context);
        boolean available = VdoUtils.hasCaptionLanguage(lang, captionList);

        // saved caption language, when enabled in the player config
        if(!session.live && Boolean.TRUE.equals(playerOption.getPlayerConfig().getOptions().getConserveSelectedCaptionLanguage()) && available) {
            trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(lang).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }
        // caption language of the session
        else if(sessionCaptionLanguage != null) {
            trackSelectionParameters =
                    trackSelectionParameters.buildUpon().setPreferredTextLanguage(sessionCaptionLanguage).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }

        // Default captions
        else if(!VdoUtils.isNullOrEmpty(preferredLanguage)){
            trackSelectionParameters =
                    trackSelectionParameters.buildUpon().setPreferredTextLanguage(preferredLanguage).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }
        else if(defaultCaption != null && !VdoUtils.isNullOrEmpty(defaultCaption.getLang())) {
            trackSelectionParameters = trackSelectionParameters.buildUpon().
                    setPreferredTextLanguage(defaultCaption.getLang()).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }

        // Bitrate cap for non-live streaming: the saved bitrate when the conserve-quality option
        // is on and a value above 0 is saved; otherwise maxVideoBitrateKbps times 1000 when it is
        // above 0 and below Integer.MAX_VALUE, so 1500 gives 1,500,000 bps; otherwise the
        // validator's desired kbps times 1000 if above 0.
        if (!session.live && session.playbackMode.isStreaming()){
            final int maxBitrateKbps = session.initParams.maxVideoBitrateKbps;
            boolean restrictedDefault = false;
            // With the option on and nothing saved, no cap is set and the two branches below are
            // not tried.
            if(Boolean.TRUE.equals(playerOption.getPlayerConfig().getOptions().getConserveQualityAcrossSession())){
                int savedBitrate = PreferenceStore.getInstance().getVideoBitrate(context);
                if(savedBitrate > 0) {
                    trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(savedBitrate).build();
                    player.setTrackSelectionParameters(trackSelectionParameters);
                    restrictedDefault = true;
                }
            }
            else if(maxBitrateKbps > 0 && maxBitrateKbps < Integer.MAX_VALUE){
                trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(1000 * maxBitrateKbps).build();
                player.setTrackSelectionParameters(trackSelectionParameters);
            }
            else{
                int dbKbps = mediaSource.getDesiredBitrate();
                VdoUtils.logInfo(TAG, "dbkbps " + dbKbps);
                if(dbKbps > 0) {
                    trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(dbKbps * 1000).build();
                    player.setTrackSelectionParameters(trackSelectionParameters);
                }
            }
            // A saved cap also turns on force-highest-supported, so the best track at or under
            // that cap is chosen; the session's force flags are applied in every case.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setForceLowestBitrate(session.initParams.forceLowestBitrate)
                    .setForceHighestSupportedBitrate(session.initParams.forceHighestSupportedBitrate || restrictedDefault).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }
        // The device id is what reaches buildMediaItem's userAgent parameter.
        final String deviceId = VdoUtils.getDeviceId();
        final MediaItem mediaItem = buildMediaItem(new Handler(Looper.getMainLooper()), deviceId, retryState);
        // Extras carried in the media metadata; isOffline is added only for non-live sessions.
        final Bundle extras = new Bundle();
        if (!session.live) extras.putBoolean("isOffline", session.playbackMode.isOffline());
        extras.putString("metaData", session.metadata);
        extras.putString("mediaId", session.initParams.mediaId);
        extras.putString("vdoInitParams", PlayerUtils.encodeInitParams(session.initParams));
        extras.putBoolean("isAudio", this.playerOption.getAudioOnly());

        VdoMediaMetadata vdoMediaMetadata = this.session.initParams.vdoMediaMetadata;
        // Metadata from the init params wins; otherwise title, description and the first poster
        // URL come from the validator.
        String title = vdoMediaMetadata != null ? vdoMediaMetadata.getTitle() : mediaSource.getTitle();
        String desc = vdoMediaMetadata != null ? vdoMediaMetadata.getDescription() : mediaSource.getDescription();

        if(vdoMediaMetadata != null) poster = vdoMediaMetadata.getPoster();
        else if (mediaSource.getPosterUrls().length >= 1){
            poster = Uri.parse(mediaSource.getPosterUrls()[0]);
        }

        final MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                .setArtworkUri(poster)
                .setTitle(title)
                .setDisplayTitle(title)
                .setDescription(desc)
                .setExtras(extras)
                .build()
                ;
        final MediaItem itemWithMetadata = mediaItem.buildUpon()
                .setMediaMetadata(mediaMetadata).build();
        final VdoInitParams vdoInitParams = session.initParams;
        long startTime = vdoInitParams.startTimeMs;
        long endTime = vdoInitParams.endTimeMs;

        // Bounds apply only when the start is below the known duration and one bound is positive;
        // while duration is 0 no non-negative start passes. An end of 0 or out of range becomes
        // Long.MIN_VALUE, which Media3 treats as end of source. Example: clipped, start 10000, end
        // 0, duration 60000 gives a clip from 10 s to the end.
        if(startTime < duration && (startTime > 0 || endTime > 0)) {
            long start = startTime > 0 ? startTime : 0;
            long end = (endTime > 0 && endTime < Integer.MAX_VALUE) ? endTime : Long.MIN_VALUE;
            if(vdoInitParams.clipped){
                MediaItem clippedItem = itemWithMetadata
                        .buildUpon()
                        .setClippingConfiguration(
                                new MediaItem.ClippingConfiguration
                                        .Builder()
                                        .setStartPositionMs(start)
                                        .setEndPositionMs(end)
                                        .build())
                        .build();
                // Speed and autoplay are set before the item in each branch.
                this.player.setPlaybackSpeed(session.playbackSpeed);
                this.player.setPlayWhenReady(session.initParams.autoplay);
                this.player.setMediaItem(clippedItem);
            }
            else{
                this.player.setPlaybackSpeed(session.playbackSpeed);
                this.player.setPlayWhenReady(session.initParams.autoplay);
                this.player.setMediaItem(itemWithMetadata);
            }
        }
        else{
            this.player.setPlaybackSpeed(session.playbackSpeed);
            this.player.setPlayWhenReady(session.initParams.autoplay);
            this.player.setMediaItem(itemWithMetadata);
        }
        // Prepared before restorePosition seeks and sets the play state for the new item.
        this.player.prepare();
        restorePosition(new ProgressSnapshot());
        // The current external displays are logged on each prepare.
        this.notifyExternalDisplays(ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo());
    }

    @Override
    public void setTextOutputRef(WeakReference textOutputRef) {
        this.textOutputRef = textOutputRef;
    }

    /**
     * Analytics failures are only logged; listeners are skipped while session is null.
     */
    private void notifyLoadError(PlaybackError playbackError){
        try {
            if(logger != null) AnalyticsHelper.logLoadError(logger, TAG, VdoUtils.getNetworkTypeName(context), playbackError);
        } catch (JSONException | NullPointerException ex) {
            VdoUtils.logError(TAG, Log.getStackTraceString(ex));
        }
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            if(session != null) {
                listener.onLoadError(session.initParams, new ErrorDescription(playbackError.code, playbackError.message, playbackError.details.code));
            }
        }
    }

    @Override
    public void setSession(PlayerApi.SessionConfig sessionConfig) {

        // stop() unregistered the receivers: they are registered again for the new session.
        if (this.stopped) registerReceivers();
        this.stopped = false;
        this.session = sessionConfig;

        try {
            // Built before the ADB check, so a metadata error is reported even on a device with
            // ADB on.
            this.mediaSource = new LicenseValidator(sessionConfig.metadata);
        } catch (Exception e) {
            // If the metadata cannot be parsed, the session stays set, nothing is prepared and a
            // load error (3100) is reported.
            ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            handler.obtainMessage(MSG_LOAD_ERROR, new PlaybackError(3100, ErrorMessages.messageFor(3100), errDetail))
                    .sendToTarget();
            return;
        }
        // The previous session's monitor is stopped before a new one may be created.
        if(this.adbMonitor!=null) this.adbMonitor.stop();
        // The ADB check is skipped when the init params allow debugging or the app is a debug
        // build.
        if (sessionConfig.initParams.allowAdbDebugging || VdoUtils.isDebugBuild(context)) {
            prepareSession(sessionConfig);
        } else {
            this.adbMonitor = new AdbMonitor(context);
            // With ADB already on, prepareSession is not called: an error and a stop are posted,
            // and the monitor started below is later stopped by that stop().
            if (AdbChecker.isAdbEnabled(context)) {
                onAdbEnabled();
            } else {
                prepareSession(sessionConfig);
            }
            this.adbMonitor.start(this);
        }
    }

    /**
     * isCached is the flag from beginPlayback: true on the first STATE_READY, which applies the
     * bitrate limits after listeners are told.
     */
    private void notifyLoaded(boolean isCached){
        try {
            if(logger != null) AnalyticsHelper.logLoaded(logger, isCached);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            if(session != null) {
                listener.onLoaded(session.initParams);
            }
        }
        if(isCached) applyBitrateLimits();
    }

    /**
     * A player that is already READY does not report that state to a newly added listener, so the
     * video size and surface are applied here directly.
     */
    private void attachPlayerListeners(){
        this.player.addListener(playerListener);
        if (this.player.getPlaybackState() == Player.STATE_READY) {
            notifyVideoSize(this.player.getVideoSize());
            this.player.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * Decodes the Base64 (no-wrap) UTF-8 overlay metadata and passes the parsed entries to the
     * subtitle listener on the main thread; an empty result sends nothing, and listenerRef must be
     * set.
     */
    void loadSubtitlesFromBase64(String encoded) throws UnsupportedEncodingException, JSONException {
        final String subtitleMetadata = new String(Base64.decode(encoded, Base64.NO_WRAP), "UTF-8");
        final SubtitleEntry[] captions = VdoUtils.parseTextOverlays(subtitleMetadata);
        if (captions.length == 0) {
            return;
        }

        handler.post(() -> {
            final PlayerApi.SubtitleListener sl = (PlayerApi.SubtitleListener) listenerRef.get();
            if (sl != null) {
                sl.onSubtitles(captions);
            }
        });
    }

    /**
     * Runs after a load from STATE_READY: logs clipping analytics, caps the video bitrate at the
     * highest device-supported video track, logs which tracks are supported and broadcasts the set
     * of video bitrates.
     */
    private void applyBitrateLimits(){
        final ArraySet<Track> excludedSet = new ArraySet<>();
        if (this.player == null) return;
        final VdoInitParams params = this.session.initParams;
        // Clipping analytics run only when both bounds are positive and a logger is present.
        if(params != null && logger != null && params.startTimeMs > 0 && params.endTimeMs > 0){
            if(params.clipped){
                logger.recordStateChange("clippingWithoutMarker", null);
            }
            else{
                logger.recordStateChange("clippingWithMarker", null);
            }
        }


        // videoTracks collects the bitrates of all supported video formats with a positive
        // bitrate, including ones the device cannot decode, while maxBitrate counts only decodable
        // ones.
        List<Track> trackList = new ArrayList<>();
        Set<Integer> videoTracks = new HashSet<>();
        int k = 0;
        int maxBitrate = 0;
        final Tracks tracks = this.player.getCurrentTracks();
        final ImmutableList<Tracks.Group> groups = tracks.getGroups();
        for (Tracks.Group group: groups) {
            final TrackGroup trackGroup = group.getMediaTrackGroup();
            final int type = group.getType();
            if (type == C.TRACK_TYPE_VIDEO) {
                String trackGroupId = trackGroup.id;
                for (int j = 0; j < trackGroup.length; j++) {
                    if(group.isTrackSupported(j, true)){
                        final Format format = trackGroup.getFormat(j);
                        if(format.bitrate > 0){
                            final Track t = VdoUtils.createTrack(k, trackGroupId, j, type, format);
                            videoTracks.add(format.bitrate);
                            if(!PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
                                excludedSet.add(t);
                            }
                            else{
                                if(maxBitrate < t.bitrate)maxBitrate = t.bitrate;
                                trackList.add(t);
                            }
                        }
                    }
                }
            }
            k = k + 1;
        }
        // After load, the cap is lowered to the highest supported video bitrate, so formats the
        // device cannot decode are not chosen; a lower cap set for the session stays.
        if(maxBitrate != 0) {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setMaxVideoBitrate(Math.min(maxBitrate, trackSelectionParameters.maxVideoBitrate)).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
        }
        Track[] supportedTracks = trackList.toArray(new Track[0]);
        Track[] unSupportedTracks = excludedSet.toArray(new Track[0]);
        logTrackSupport(supportedTracks, unSupportedTracks);
        broadcastBitrates(videoTracks);
    }
    /**
     * Tells local receivers whether playback is adaptive; sent after each tracks change.
     */
    private void broadcastAdaptive(final boolean flag){
        final Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", flag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void logTrackSupport(Track[] supportedTracks, Track[] unsupportedTracks){
        try {
            if (logger != null) {
                for (Track track: supportedTracks) {
                    logTrackSupported(track, "yes");
                }
                for (Track track: unsupportedTracks) {
                    logTrackSupported(track, "no");
                }
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Clears queued messages and callbacks before dropping the handlers; later calls that reach
     * handler, context or the listener fields find them null.
     */
    @Override
    public void destroy() {
        this.context = null;
        this.playbackEventListeners.clear();
        this.captionList.clear();
        this.listenerRef = null;
        this.surfaceView = null;
        this.viewListenerRef = null;
        this.textOutputRef = null;
        this.playerListener = null;
        this.handler.removeCallbacksAndMessages(null);
        this.progressTicker = null;
        this.handler = null;
        this.playbackHandler.removeCallbacksAndMessages(null);
        // quitSafely lets a task already running finish; the queue was cleared just before.
        this.handlerThread.quitSafely();
        this.playbackHandler = null;
    }

    @Override
    public void setViewListener(WeakReference viewListenerRef) {
        this.viewListenerRef = viewListenerRef;
    }

    // This occurs on the main thread
    private void notifyVideoSize(VideoSize videoSize) {
        // Unknown or non-positive sizes are ignored; viewListenerRef must be set, since get() is
        // called before any check.
        PlayerApi.VideoSizeListener listener = (PlayerApi.VideoSizeListener) viewListenerRef.get();
        if (videoSize != VideoSize.UNKNOWN && videoSize.width > 0 && videoSize.height > 0) {
            if (listener != null) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.pixelWidthHeightRatio);
            }
        }
    }

    // This occurs on the main thread
    private void notifyTimelineChanged(VdoTimeLine timeline, int reason) {
        // Timeline, state, track and speed notices reach every listener without a session check.
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            listener.onTimelineChanged(timeline, reason);
        }
    }

    // This occurs on the main thread
    private void notifyPlayerState(boolean isPlaying, int playbackState) {
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            listener.onPlayerStateChanged(isPlaying, playbackState);
        }
    }

    // This occurs on the main thread
    private void notifyTracksChanged(Track[] trackGroups, Track[] selTrackGroups) {
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            listener.onTracksChanged(trackGroups, selTrackGroups);
        }
    }

    // This occurs on the main thread
    private void notifySpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    // This occurs on the main thread
    private void notifyError(PlaybackError playbackError) {
        // Logs the error, then swaps in a localized message when ErrorMessageProvider maps the
        // code to a dictionary key; a key missing from the dictionary leaves the message null.
        try {
            if(logger != null) AnalyticsHelper.logError(logger, TAG, VdoUtils.getNetworkTypeName(context), playbackError);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        ErrorMessageProvider errorMessageProvider = ErrorMessageProvider.getInstance(context);
        Map<Integer, ErrorKey> errorMap = errorMessageProvider.getErrorMessages();
        Map<String, String> dictionary = errorMessageProvider.getDictionary();
        String errorMessage = playbackError.message;
        if(errorMap.containsKey(playbackError.code)){
            ErrorKey errorKey = errorMap.get(playbackError.code);
            String dictionaryKey = errorKey.getKey();
            errorMessage = dictionary.get(dictionaryKey);
        }
        for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
            if(session != null) {
                listener.onError(session.initParams, new ErrorDescription(playbackError.code, errorMessage, playbackError.details.code));
            }
        }
    }

    /**
     * Called from the listener's background threads as well as the main thread.
     */
    void logEvent(String eventName){
        if(logger != null) logger.recordStateChange(eventName, "");
    }

    // This occurs on the main thread
    private void beginPlayback(final boolean autoStart) {
        // The body runs once per session; started is reset only by stop().
        if (!this.started) {
            this.started = true;
            sendStartMessage(autoStart);
            scheduleProgress();
        }
    }

    /**
     * Picks the start position and play state after prepare: a positive session start position
     * wins, then a non-negative resume time, then, with auto-resume on, the saved or server
     * position; positions within 5 s of the end of non-live media restart at 0.
     */
    private void restorePosition(ProgressSnapshot progressSnapshot){
        synchronized(lock) {
            if (session == null) return;
            AuthSource source = AuthSource.NONE;
            try {
                VdoInitParams vdoInitParams = this.session.initParams;
                // A decoding failure leaves playbackKey as it was, which is null after stop().
                playbackKey = vdoInitParams.playbackInfo != null
                        ? VdoUtils.decodeVideoId(vdoInitParams.playbackInfo) : vdoInitParams.mediaId;
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            // The stored pair is the position string and the time it was saved.
            Pair<String, Date> pair = resumeStore.loadPosition(this.playbackKey);
            int lastPositionMs;
            if (pair != null) {
                try {
                    String posMsStr = pair.first;
                    Date savedOn = pair.second;
                    lastPositionMs = Integer.parseInt(posMsStr);
                    source = AuthSource.CLIENT;
                    // A server snapshot wins over the saved position when the save is older than
                    // the media's length. Example: duration 600000 and a save made 1,200,000 ms
                    // ago give 1,200,000 > 600,000, so the snapshot position is used.
                    if (progressSnapshot.ended) {
                        long redeemedPosition = progressSnapshot.positionMs;
                        long duration = progressSnapshot.durationMs;
                        long diffMs = System.currentTimeMillis() - savedOn.getTime();
                        if (duration != 0 && duration < diffMs) {
                            lastPositionMs = (int) redeemedPosition;
                            source = AuthSource.SERVER;
                        }
                    }
                } catch (Exception exp) {
                    // An unparsable saved position becomes -1.
                    lastPositionMs = -1;
                }
            } else {
                // With nothing saved, the snapshot position is used if it is marked ended, else 0,
                // and that value is stored as the first entry for the key.
                if (progressSnapshot.ended) {
                    lastPositionMs = (int) progressSnapshot.positionMs;
                    source = AuthSource.SERVER;
                } else {
                    lastPositionMs = 0;
                }
                this.resumeStore.initPosition(this.playbackKey, String.valueOf(lastPositionMs));
            }

            VdoInitParams vdoInitParams = session.initParams;
            long resumeTime = vdoInitParams.resumeTimeMs;
            // Unclipped media: a resume time outside [startTimeMs, endTimeMs] becomes startTimeMs.
            // Example: start 10000, end 60000 and resume 5000 give 10000; with start and end both
            // 0, any resume time other than 0 becomes 0.
            if(!vdoInitParams.clipped){
                long startTime = vdoInitParams.startTimeMs;
                long endTime = vdoInitParams.endTimeMs;
                if(resumeTime < startTime || resumeTime > endTime) resumeTime = startTime;
            }
            else{
                long startTime = vdoInitParams.startTimeMs;
                long endTime = vdoInitParams.endTimeMs;
                // For a clipped item with a valid range the saved position becomes 0, the start of
                // the clip.
                lastPositionMs = startTime >= 0 && endTime > 0 && endTime > startTime && endTime < Integer.MAX_VALUE ? 0 : lastPositionMs;
            }

            int resumeMs = Math.max(session.startPositionMs, 0);
            // Auto-resume is on when the init params enable it or the player config does; the
            // config chain must be non-null only when the init params leave it off.
            boolean resume = session.initParams.isAutoResumeEnabled
                    || Boolean.TRUE.equals(Objects.requireNonNull(Objects.requireNonNull(getPlayerOptions()
                    .getPlayerConfig()).getOptions()).getEnableAutoResume());
            long pos;
            // resumeMs above 0 means startPositionMs is positive, so this branch sets source to
            // NONE and no resume is logged for it.
            if (resumeMs > 0) {
                pos = resumeMs;
                source = session.startPositionMs == 0 ? AuthSource.SDK : AuthSource.NONE;
                resume = false;
            } else if (resumeTime < 0) {
                if (resume) {
                    pos = lastPositionMs;
                } else {
                    pos = 0;
                    resume = false;
                }
            } else {
                pos = resumeTime;
                source = AuthSource.SDK;
                resume = false;
            }

            VdoUtils.logInfo(TAG, "resume to " + pos);
            // Within 5 s of the end the player starts from 0. Example: duration 600000 and pos
            // 597000 give 3000 <= 5000; pos itself is still what the callback receives below.
            if(!this.session.live && (duration - pos <= 5000)){
                this.player.seekTo(0);
            }
            else{
                player.seekTo(pos);
            }

            if (resume) {
                // An auto-resume beyond 2 s with a callback pauses the player and leaves the play
                // decision to the callback; otherwise the session's playWhenReady applies.
                if(pos > 2000 && autoResumeCallback!= null){
                    player.setPlayWhenReady(false);
                    autoResumeCallback.autoResumeVideo(pos);
                }
                else{
                    player.setPlayWhenReady(session.playWhenReady);
                }
            }
            else{
                player.setPlayWhenReady(session.playWhenReady);
            }

            // Only resumes with a known source and a non-zero position are logged.
            if (source != AuthSource.NONE && pos != 0 && logger != null) {
                logger.recordResume(source.getValue());
            }
        }
    }

    /**
     * Walks the cause chain and returns true at the first IllegalStateException or
     * IllegalArgumentException whose message mentions setSurface.
     */
    boolean isSurfaceError(Throwable error) {
        for (; error != null; error = error.getCause()) {
            if (error instanceof IllegalStateException || error instanceof IllegalArgumentException) {
                String message = error.getMessage();
                if (message != null && message.contains("setSurface")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Media3 calls these on the player's application thread; events reach handleMessage as
     * messages, and preference writes for speed and captions run on new threads.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onCues(CueGroup cueGroup) {
            // textOutputRef must be set before cues arrive.
            final TextOutput to = (TextOutput) textOutputRef.get();
            if(to != null) to.onCues(cueGroup);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            VdoUtils.logInfo(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlaybackStateChanged(int state) {

            VdoUtils.logInfo(TAG,
                    "state changed: " + player.getPlayWhenReady() + " " + VdoUtils.getStateName(state));
            // The surface is attached on every READY, including after seeks and rebuffering.
            if (state == Player.STATE_READY) {
                player.setVideoSurfaceView(surfaceView);
            }

            // The previous state tells entering and leaving buffering apart, so repeated buffering
            // reports post once.
            final int lastState = playerState;
            playerState = state;

            switch (state){
                // Idle is only logged; the state message below still goes out.
                case Player.STATE_IDLE:
                    VdoUtils.logInfo(TAG, "unexpected state : " + VdoUtils.getStateName(state));
                    break;
                case Player.STATE_BUFFERING:
                    if (lastState != Player.STATE_BUFFERING) {
                        handler.obtainMessage(MSG_PLAYBACK_BUFFERING, 1, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_READY:
                    // Reaching READY re-arms the single generic retry; beginPlayback acts only on
                    // the first READY of a session.
                    retryAllowed = true;
                    beginPlayback(true);
                    if (lastState == Player.STATE_BUFFERING) {
                        handler.obtainMessage(MSG_PLAYBACK_BUFFERING, 0, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_ENDED:
                    // Dropped by handleMessage once stop() has run.
                    handler.obtainMessage(MSG_PLAYBACK_ENDED).sendToTarget();
                    break;
            }

            // A state message follows every change, carrying the current playWhenReady.
            handler.obtainMessage(MSG_PLAYER_STATE_CHANGED, player.getPlayWhenReady() ? 1 : 0, state)
                    .sendToTarget();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            handler.obtainMessage(MSG_PLAYER_STATE_CHANGED, playWhenReady ? 1 : 0, player.getPlaybackState())
                    .sendToTarget();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            VdoUtils.logInfo(TAG, "params changed");
            // Boxed so handleMessage can unbox it as a float.
            handler.obtainMessage(MSG_SPEED_CHANGED, Float.valueOf(params.speed)).sendToTarget();

            // The stored speed is compared before it is overwritten, so "rateChange" is logged
            // only when the speed differs from the last stored one.
            new Thread(() -> {
                float speed = params.speed;
                if(speed != PreferenceStore.getInstance().getPlaybackSpeed(context)){
                    logEvent("rateChange");
                }
                PreferenceStore.getInstance().setPlaybackSpeed(context, speed);
            }).start();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
            final VdoTimeLine vdoTimeline = new ExoTimeline(timeline);
            handler.obtainMessage(MSG_TIMELINE_CHANGED, Pair.create(vdoTimeline, reason)).sendToTarget();
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Both lists are rebuilt from the player instead of the Tracks argument, with the same
            // numbering as the public getters.
            final Track[] availableTracks = listAvailableTracks();
            final Track[] selectedTracks = collectSelectedTracks();
            handler.obtainMessage(MSG_TRACKS_CHANGED, Pair.create(availableTracks, selectedTracks)).sendToTarget();
            try {
                AnalyticsHelper.logSelectedTracks(logger, selectedTracks);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            if(context != null) {
                // For each selected text track the caption language is stored, and
                // "captionLanguageChange" is logged when it differs from the stored one; runs only
                // while a context is present.
                new Thread(() -> {
                    for (Track selectedTrack : selectedTracks) {
                        if (selectedTrack.type == C.TRACK_TYPE_TEXT) {
                            final String lang = PreferenceStore.getInstance().getCaptionLanguage(context);
                            if (lang != null && !lang.equals(selectedTrack.language)) {
                                logEvent("captionLanguageChange");
                            }
                            PreferenceStore.getInstance().setCaptionLanguage(context, selectedTrack.language);
                        }
                    }
                }).start();
            }

            // Session track selections are applied on the first tracks change of a streaming
            // session and then cleared, so later changes do not reapply them.
            if(session.playbackMode.isStreaming()) {
                if (restoreTracks != null && restoreTracks.length > 0) {
                    // first time track selection
                    VdoUtils.logInfo(TAG, "restore selections");
                    for (final Track t : restoreTracks) {
                        try {
                            selectTrack(t);
                        } catch (NullPointerException ex) {
                            VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                        }
                    }
                    restoreTracks = null;
                }
            }
            // The adaptive flag is broadcast after each change, computed from the saved
            // parameters.
            broadcastAdaptive(computeAdaptive());
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            notifyVideoSize(videoSize);
        }

        // errors arrive through the playback exception broadcast instead
        @Override
        public void onPlayerError(PlaybackException error) {
        }
    };

    /**
     * Applies a track selection.
     *
     * @param track the track to select, or SET_ADAPTIVE / DISABLE_CAPTIONS
     */
    private void selectTrack(final Track track){
        // A no-op until startPlayback has saved parameters.
        if(this.player == null || this.trackSelectionParameters == null) return;

        // Disables the text type; a later text track selection re-enables it below.
        if (track == Track.DISABLE_CAPTIONS) {
            this.trackSelectionParameters = this.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParameters);
            return;
        }

        // Returns video to adaptive selection by dropping video overrides and both force flags.
        if(track == Track.SET_ADAPTIVE){
            this.trackSelectionParameters = this.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParameters);
            return;
        }

        // Invalid ids are logged and ignored; the group index only validates the id, and the group
        // is then found by type and groupId.
        int tgIndex = VdoUtils.getGroupIndex(track.id);
        int tIndex = VdoUtils.getTrackIndex(track.id);
        if (tgIndex < 0 || tIndex < 0) {
            VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d]", tgIndex, tIndex));
            return;
        }
        final ImmutableList<Tracks.Group> groups = this.player.getCurrentTracks().getGroups();
        int type;
        // Types other than video, audio and text end as -1 and are ignored.
        if (track.type == C.TRACK_TYPE_VIDEO) {
            type = C.TRACK_TYPE_VIDEO;
        }
        else if (track.type == C.TRACK_TYPE_AUDIO) {
            type = C.TRACK_TYPE_AUDIO;
        }
        else if (track.type == C.TRACK_TYPE_TEXT) {
            type = C.TRACK_TYPE_TEXT;
        }
        else {
            type = -1;
        }

        Tracks.Group requestedTrackGroup = null;
        for (Tracks.Group gr: groups) {
            if(gr.getMediaTrackGroup().type ==  type && gr.getMediaTrackGroup().id.equals(track.groupId)){
                requestedTrackGroup = gr;
                break;
            }
        }
        if (requestedTrackGroup == null || type == -1) {
            return;
        }

        // Replaces any override of this type with one for the single chosen track and re-enables
        // the type, which undoes DISABLE_CAPTIONS for text.
        this.trackSelectionParameters = this.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, false)
                .addOverride(new TrackSelectionOverride(requestedTrackGroup.getMediaTrackGroup(), tIndex))
                .build();
        this.player.setTrackSelectionParameters(this.trackSelectionParameters);
        // A chosen video track stores a cap just above its bitrate for the conserve-quality path
        // of later sessions. Example: 1,500,000 below the top gives 1,550,000; the top track at
        // 3,000,000 gives 4,000,000.
        if (type == C.TRACK_TYPE_VIDEO) {
            final int bitrate = requestedTrackGroup.getMediaTrackGroup().getFormat(tIndex).bitrate;
            int bitrateCap = bitrate + pickBitrateStep(bitrate);
            PreferenceStore.getInstance().setVideoBitrate(context, bitrateCap);
        }
    }

    /**
     * Returns 1,000,000 when the selected bitrate equals the highest available video bitrate and
     * 50,000 for any other.
     */
    private int pickBitrateStep(int selectedBitrate) {
        Track[] tracks = listAvailableTracks();
        int maxBitrate = 0;
        for(Track track: tracks){
            if(track.type == C.TRACK_TYPE_VIDEO){
                int bitrate = track.bitrate;
                if(maxBitrate < bitrate)maxBitrate = bitrate;
            }
        }
        if (selectedBitrate == maxBitrate) {
            return 1000000;
        }
        return 50000;
    }

    /**
     * Only the two totals are known; other keys give null, and the totals come back as boxed Long
     * values.
     */
    private Object lookupProperty(String key) {
        switch(key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }
    /**
     * Runs on a new thread: fetches and parses the file on the first search for a URL, caches it,
     * filters cues by case-insensitive substring and posts the results or an error to the main
     * thread.
     */
    private void searchSubtitles(String url, String searchText, SubtitleSearchListener listener) {
        new Thread(() -> {
            ArrayList<SubtitleCue> subtitleCuesList = new ArrayList<>();

            if (!subtitleCache.containsKey(url)) {
                SubtitleData subtitles = null;
                try {
                    URL fileUrl;
                    if(url.contains("https://") || url.contains("http://")){
                        fileUrl = new URL(url);
                    }
                    else {
                        fileUrl = new URL("file://" + url);
                    }
                    InputStream inputStream = fileUrl.openStream();
                    SubtitleParser subtitleParser = new SubtitleParser();
                    subtitles = subtitleParser.parse(inputStream);
                } catch (Exception e) {
                    VdoUtils.logInfo(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                    // Errors map to NETWORK_ERROR for an unknown host, INVALID_FILE_URL for a
                    // malformed URL and UNABLE_TO_PARSE_CAPTION_FILE otherwise; nothing is cached
                    // then, so the next search tries again.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (e instanceof UnknownHostException) {
                            listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR);
                        } else if (e instanceof MalformedURLException) {
                            listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
                        } else {
                            listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
                        }
                    });
                    return;
                }
                subtitleCuesList.addAll(subtitles.getCues());
                // Cached only after a successful parse.
                subtitleCache.put(url, subtitles);
            } else if(subtitleCache != null && subtitleCache.get(url) != null) {
                SubtitleData data = (SubtitleData) subtitleCache.get(url);
                if(data != null) subtitleCuesList.addAll(data.getCues());
            }

            List<SubtitleCue> results = new ArrayList<>();
            for (SubtitleCue cue : subtitleCuesList) {
                // Both sides are lowercased in the default locale; an empty search term matches
                // every cue that has text.
                if (cue.getText() != null &&
                        cue.getText().toLowerCase().contains(searchText.toLowerCase())) {
                    // results get their own copies of the cues
                    results.add(new SubtitleCue(cue));
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onResult(results);
            });
        }).start();
    }

    /**
     * Runs on the main handler every 500 ms once scheduleProgress starts it, notifying listeners
     * only when the position or buffered position changed since the previous run; it is removed
     * only by scheduleProgress, which re-posts it, and by destroy, so it keeps running after
     * stop().
     */
    private Runnable progressTicker = new Runnable() {
        private long lastPosition = 0;
        private long lastBufferPosition = 0;

        @Override
        public void run() {
            long currentPosition = getCurrentTime();
            long bufferedPosition = getBufferedTime();
            if (currentPosition != lastPosition) {
                for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
                    listener.onProgress(currentPosition);
                }
            }
            if (bufferedPosition != lastBufferPosition) {
                for (VdoPlayer.PlaybackEventListener listener : playbackEventListeners) {
                    listener.onBufferUpdate(bufferedPosition);
                }
            }
            lastPosition = currentPosition;
            lastBufferPosition = bufferedPosition;
            handler.postDelayed(progressTicker, MSG_PROGRESS_TICKER_MS);
        }
    };

    /**
     * The cast relies on HashSet being serializable; receivers get the bitrates of the video
     * formats in bits per second.
     */
    private void broadcastBitrates(Set<Integer> bitrates) {
        final Intent bitrateIntent = new Intent("action_playback_data");
        bitrateIntent.putExtra("available_bitrate_set", (Serializable) bitrates);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bitrateIntent);
    }

    /**
     * Reached only through logTrackSupport, which checks logger first.
     */
    private void logTrackSupported(Track track, String isSupported) {
        try {
            final JSONObject trackJSON = new JSONObject();
            trackJSON.put("type", track.type);
            trackJSON.put("codec", track.codec);
            trackJSON.put("height", track.height);
            trackJSON.put("width", track.width);
            trackJSON.put("supported", isSupported);
            logger.recordTrackSupport(trackJSON.toString());
        } catch (JSONException e) {
            VdoUtils.logError(TAG, "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    /**
     * Logs each entry of the given array when there is a logger and the display list queried again
     * here is not empty; entries that are not JSON objects are skipped.
     */
    private void notifyExternalDisplays(JSONArray jsonExternalDisplays){

        if(logger == null) return;
        JSONArray extDisplays = ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo();
        if(extDisplays.length() == 0) return;
        IntStream.range(0, jsonExternalDisplays.length()).forEach(index->{
            try {
                JSONObject jsonObject = jsonExternalDisplays.getJSONObject(index);
                logger.recordExternalDisplay(jsonObject.toString());
            } catch (JSONException ignored) {}
        });
    }
}
