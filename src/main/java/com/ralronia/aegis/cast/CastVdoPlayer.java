/*
 * Plays videos on a Cast receiver through the current Cast session and reports receiver state to
 * VdoPlayer listeners. The constructor registers one SessionListener with the session manager and
 * attaches to any existing session's RemoteMediaClient; later session events attach or detach
 * clients through setRemoteMediaClient. load() creates a LoadState and fetches metadata, and the
 * metaDataCallback passes the response to onMetaDataReceived. That method picks a delivery format,
 * builds a Cast MediaInfo with caption tracks and custom data, and sends the load request.
 * Receiver status flows back through onStatusUpdated into updateInternalState, which fires
 * onLoaded, onMediaEnded and state-change events. joinSession instead reuses the metadata already
 * stored in the receiver's custom data, so it does not fetch metadata.
 */
package com.ralronia.aegis.cast;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.core.guard.BuildGuard;
import com.ralronia.aegis.core.caption.MetaCodec;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VdoPlayer implementation that plays RalroNia-managed videos on a cast receiver
 * through the currently active cast session.
 */
public class CastVdoPlayer implements VdoPlayer {
    /**
     * Supplies the SessionManager: the listener is registered on it in the constructor and removed
     * from it in release.
     */
    private final CastContext castContext;
    /**
     * A single object serves as session-manager listener, RemoteMediaClient callback and progress
     * listener, so attaching or detaching a client always registers or unregisters this same
     * instance.
     */
    private SessionListener sessionListener;
    /**
     * A copy-on-write set lets the notification loops iterate while listeners are added or
     * removed, even from inside a callback. Adding a listener that is already present has no
     * effect.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> eventListeners;
    private final BuildGuard lifecycleGuard;

    /**
     * Describes the load in progress or the last one made. Its identity is also passed to
     * MetaFetcher as the request object, so callbacks for a superseded load fail the identity
     * check and are dropped.
     */
    private LoadState currentLoad;
    /**
     * This is null whenever no session is attached. The time and duration getters then fall back
     * on the values stored in currentLoad.
     */
    private RemoteMediaClient remoteMediaClient;

    /**
     * This cached value is compared with the freshly mapped receiver state in updateInternalState,
     * so onPlayerStateChanged fires only on a change.
     */
    private int playbackState;
    /**
     * Mirrors the receiver's !isPaused() as of the last status update. setPlayWhenReady does not
     * write it directly.
     */
    private boolean playWhenReady;
    /**
     * Replaced after each successful caption and option parse in onMetaDataReceived. If that parse
     * throws, it is reset to a default PlayerOption.
     */
    private PlayerOption playerOptions = new PlayerOption();
    /**
     * Receives the media title through setValue in onMetaDataReceived.
     */
    MutableLiveData<String> title = new MutableLiveData<>();
    /**
     * Holds whether the receiver's media carries the same playbackInfo as currentLoad. It is
     * updated by updateSessionMatch after every status update.
     */
    MutableLiveData<Boolean> sessionMatches = new MutableLiveData<>();
    /**
     * Built from the latest metadata response in onMetaDataReceived. getSourceUrlAndLicense reads
     * it afterwards, so it must be assigned before that call.
     */
    LicenseValidator manifestParser;

    /**
     * Only the most recent fetch is kept; requestMetaData stops the previous one before it starts
     * another.
     */
    private MetaFetcher metaDataRequest;
    /**
     * Load errors are posted through this handler, so onLoadError reaches listeners on the main
     * looper.
     */
    private final Handler mainHandler;//thread on which ui interaction takes place
    /**
     * The weak reference keeps the player from holding the listener alive. Once the listener is
     * collected, availability callbacks are skipped.
     */
    private WeakReference<CastSessionAvailabilityListener> sessionAvailabilityListenerRef;

    public CastVdoPlayer(final CastContext castContext) {
        this.castContext = castContext;
        this.sessionListener = new SessionListener();
        this.eventListeners = new CopyOnWriteArraySet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.lifecycleGuard = BuildGuard.create(null);

        // The listener is registered before the current session is read, so a session that starts
        // after this point still reaches handleStarted.
        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        // start remote client based on existing session
        CastSession castSession = sessionManager.getCurrentCastSession();
        // When there is no session, a null client is passed, which leaves remoteMediaClient null
        // and does nothing else.
        RemoteMediaClient remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        setRemoteMediaClient(remoteMediaClient);

        // initial state
        this.playbackState = STATE_IDLE;
        // Reset to STATE_IDLE after setRemoteMediaClient has already synced once, then synced
        // again. At construction the listener set is empty, so this only sets playbackState and
        // playWhenReady and fires no callbacks.
        updateInternalState();
    }

    /**
     * Add an event listener.
     *
     * @param eventListener the listener to add.
     */
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener eventListener) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        eventListeners.add(eventListener);
    }

    /**
     * Get currently available tracks
     *
     * @return tracks: an Array of {@link Track} objects
     */
    public Track[] getAvailableTracks() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // No track list is exposed for cast playback, so callers always get an empty array.
        return new Track[0];
    }

    /**
     * Buffered position is not tracked for cast playback; returns {@link #getCurrentTime()}.
     *
     * @return The current playback position, in milliseconds.
     */
    public long getBufferedTime() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return getCurrentTime();
    }

    /**
     * Get information about the media being played such as its title metadata.
     *
     * @return {@link MediaInfo} or null if no media has been loaded.
     */
    public MediaInfo getCurrentMedia() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // mediaInfo is set only after decodeMediaInfo succeeds in resumeSession or
        // onMetaDataReceived, so this can be null even while a load exists.
        return currentLoad != null ? currentLoad.mediaInfo : null;
    }

    /**
     * Get current playback position in media being played, in milliseconds.
     *
     * @return The current playback position in milliseconds, or 0 if no media has been loaded
     */
    @Override
    public long getCurrentTime() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // While attached, this reports the receiver's position as estimated between status
        // updates. After a disconnect it reports the last progress value stored by
        // onProgressUpdated, or 0 if there has been no load.
        return remoteMediaClient != null
                ? remoteMediaClient.getApproximateStreamPosition()
                : currentLoad != null ? currentLoad.positionMs : 0;
    }

    /**
     * Get duration of the media being played, in milliseconds.
     *
     * @return The duration of the media being played, in milliseconds, or 0 if no media has been loaded
     */
    @Override
    public long getDuration() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // Uses the same fallback order as getCurrentTime: receiver duration first, then the last
        // duration from a progress callback, then 0.
        return remoteMediaClient != null
                ? remoteMediaClient.getStreamDuration()
                : currentLoad != null ? currentLoad.durationMs : 0;
    }

    /**
     * Returns whether playback will proceed when {@link #getPlaybackState()}} == {@link #STATE_READY}.
     *
     * @return Whether playback will proceed when ready.
     */
    public boolean getPlayWhenReady() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // Reflects the receiver's pause state from the last status update. Right after
        // setPlayWhenReady(true) it can still be false until the receiver reports back.
        return playWhenReady;
    }

    /***
     * Playback properties are not available for cast playback; always returns null
     * @param propertyName name of the playback property
     * @return null
     */
    @Override
    public Object getPlaybackProperty(String propertyName) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return null;
    }

    /**
     * Get speed of the current playback
     *
     * @return The current playback speed
     */
    @Override
    public float getPlaybackSpeed() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return 1.0f;
    }

    /**
     * Returns the current state of the player.
     *
     * @return One of the {@code STATE} constants defined in the {@link VdoPlayer} interface.
     */
    public int getPlaybackState() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // Changed only by updateInternalState and stop.
        return playbackState;
    }

    public PlayerOption getPlayerOptions() {
        // No guard check runs here. The value is whatever the last metadata parse produced, or the
        // initial default.
        return playerOptions;
    }

    @Override
    public long getCurrentLiveOffset() {
        return 0;
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        return null;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    /**
     * Get currently selected tracks
     *
     * @return tracks: an Array of {@link Track} objects
     */
    @Override
    public Track[] getSelectedTracks() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return new Track[0];
    }

    public MutableLiveData<String> getTitle() {
        return title;
    }

    /**
     * Get whether a track switch (during playback) to a different bitrate or resolution is
     * supported. If false, use or select the single available track for best experience.
     *
     * @return whether playback currently supports track switching
     */
    @Override
    public boolean isAdaptive() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return false;
    }

    public boolean isCastSessionAvailable() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // A session counts as available exactly when a RemoteMediaClient is attached.
        return remoteMediaClient != null;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return false;
    }

    @Override
    public boolean isSpeedControlSupported() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        return false;
    }

    public boolean isVideoPlaying() {
        // True when the receiver has a media session and is not idle because the media finished.
        // For example, paused gives true, idle after an interruption gives true, and idle with
        // IDLE_REASON_FINISHED gives false.
        return remoteMediaClient != null && remoteMediaClient.hasMediaSession()
                && (remoteMediaClient.getMediaStatus().getPlayerState()
                != MediaStatus.PLAYER_STATE_IDLE
                || remoteMediaClient.getMediaStatus().getIdleReason()
                != MediaStatus.IDLE_REASON_FINISHED);
    }

    /**
     * Returns true when the receiver's current media was loaded with the same playbackInfo, and
     * starts resumeSession with the meta string stored in its custom data. The true result comes
     * before decoding: a decoding failure arrives later as onLoadError. initParams.playbackInfo
     * must be non-null, because equals is called on it.
     */
    public boolean joinSession(final VdoInitParams initParams) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        if (remoteMediaClient != null && hasMediaSession()) {
            final com.google.android.gms.cast.MediaInfo mediaInfo;
            if ((mediaInfo = remoteMediaClient.getMediaInfo()) != null) {
                JSONObject customData = mediaInfo.getCustomData();
                String playbackInfo = (customData != null) ? customData.optString("playbackInfo") : null;
                String meta = (customData != null) ? customData.optString("meta") : null;
                if (initParams.playbackInfo.equals(playbackInfo)) {
                    resumeSession(initParams, meta);
                    return true;
                }
            }
        }
        return false;
    }

    public void load(VdoInitParams initParams) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        if (remoteMediaClient != null) {
            // currentLoad is replaced before the fetch starts, so any response still arriving for
            // the previous load no longer matches and is ignored.
            currentLoad = new LoadState(initParams);
            requestMetaData(currentLoad);
        } else {
            // Without a session the call only logs; no listener is notified and currentLoad is
            // left unchanged.
            Log.w("CastVdoPlayer", "Cannot load, cast session not available");
        }
    }

    /**
     * Releases the player. This method must be called when the player is no longer required.
     */
    public void release() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

        // Detaches from the session manager and the current client, and stops a metadata fetch
        // still in flight. The player is not reusable afterwards, because sessionListener is null
        // and setRemoteMediaClient would register null.
        if (metaDataRequest != null) {
            metaDataRequest.stop();
        }
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(sessionListener);
            remoteMediaClient.removeProgressListener(sessionListener);
        }
        sessionListener = null;
        sessionAvailabilityListenerRef = null;
    }

    /**
     * Remove an event listener.
     *
     * @param eventListener the listener to remove.
     */
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener eventListener) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        eventListeners.remove(eventListener);
    }

    public void retry() {
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener searchListener) {

    }

    /**
     * Seek to a position specified in milliseconds for the current media.
     * Does nothing if no media status is available.
     *
     * @param positionMs the seek position, in milliseconds.
     */
    public void seekTo(long positionMs) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }
        // A non-null media status implies remoteMediaClient is non-null, so the seek call below
        // cannot run without a client.
        if (getMediaStatusOrNull() != null) {
            remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
        }
    }

    @Override
    public void seekToDefaultPosition() {

    }

    /**
     * Plays or pauses the media on the receiver.
     * No effect if no cast session is available.
     *
     * @param playWhenReady whether playback should proceed.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

        // Sends play or pause to the receiver only. The cached playWhenReady changes when the
        // receiver's next status runs through updateInternalState.
        if (remoteMediaClient != null) {
            if (playWhenReady) {
                remoteMediaClient.play();
            } else {
                remoteMediaClient.pause();
            }
        }
    }

    /**
     * Playback speed changes are not supported for cast playback.
     *
     * @param speed The playback speed
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

    }

    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {

    }

    /**
     * Track selection is not supported for cast playback.
     *
     * @param tracks the Tracks to play
     */
    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

    }

    public void setSessionAvailabilityListenerWeakRef(CastSessionAvailabilityListener listener) {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

        // Each call replaces the previously stored listener, so only one availability listener is
        // notified at a time.
        sessionAvailabilityListenerRef = new WeakReference<>(listener);
    }

    /**
     * Stops playback on the receiver. Use {@code setPlayWhenReady(false)} rather than this method if the intention is to pause playback.
     */
    public void stop() {
        if (lifecycleGuard != null) {
            lifecycleGuard.check();
        }

        // The cached state is set to IDLE before the receiver reacts. The receiver's following
        // idle status then does not meet the buffering-or-ready condition for STATE_ENDED, and it
        // triggers onPlayerStateChanged only if playWhenReady also changes.
        playbackState = STATE_IDLE;
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    /**
     * Syncs cached state with the receiver and is called from the constructor,
     * setRemoteMediaClient and onStatusUpdated. The steps run in this order: first-load
     * notification, state mapping, end detection, change notification, then session match.
     */
    public void updateInternalState() {
        if (remoteMediaClient == null) {
            return;
        }

        int playerState = remoteMediaClient.getPlayerState();

        // The loaded flag limits onLoaded to once per LoadState. It fires on the first paused or
        // playing status after load() or resumeSession creates a new LoadState.
        if (currentLoad != null && !currentLoad.loaded &&
                (playerState == MediaStatus.PLAYER_STATE_PAUSED
                        || playerState == MediaStatus.PLAYER_STATE_PLAYING)) {
            for (PlaybackEventListener callback : eventListeners) {
                callback.onLoaded(currentLoad.params);
            }
            currentLoad.loaded = true;
        }

        // The end check below compares the new state with the previous cached one, so it must run
        // before playbackState is overwritten.
        int newPlaybackState = toPlaybackState(remoteMediaClient);
        // going idle right after buffering or ready means the media ended, when the receiver says
        // it finished (not when a new load, an error or a stop interrupted it)
        if (newPlaybackState == STATE_IDLE && (playbackState == STATE_BUFFERING
                || playbackState == STATE_READY)
                && remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
            newPlaybackState = STATE_ENDED;
        }

        // This fires only when the conversion above produced STATE_ENDED. For example, a READY
        // then idle-finished status gives ENDED and onMediaEnded; the next idle status finds
        // playbackState ENDED, stays IDLE, and fires only onPlayerStateChanged.
        if (currentLoad != null && newPlaybackState == STATE_ENDED) {
            for (PlaybackEventListener callback : eventListeners) {
                callback.onMediaEnded(currentLoad.params);
            }
        }

        boolean newPlayWhenReady = !remoteMediaClient.isPaused();
        // If both values changed in one update, listeners still receive a single
        // onPlayerStateChanged carrying both new values.
        if (playbackState != newPlaybackState || playWhenReady != newPlayWhenReady) {
            playbackState = newPlaybackState;
            playWhenReady = newPlayWhenReady;

            for (PlaybackEventListener callback : eventListeners) {
                callback.onPlayerStateChanged(newPlayWhenReady, newPlaybackState);
            }
        }

        updateSessionMatch();
    }

    private MediaStatus getMediaStatusOrNull() {
        return remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    }

    private boolean hasMediaSession() {
        return remoteMediaClient != null && remoteMediaClient.hasMediaSession();
    }

    /**
     * Sets sessionMatches only when the receiver has media info and a load exists; otherwise the
     * previous value stays. The comparison calls equals on currentLoad's playbackInfo, so a
     * missing key on the receiver side gives false rather than an exception.
     */
    void updateSessionMatch() {
        if (remoteMediaClient != null && hasMediaSession()) {
            com.google.android.gms.cast.MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                String playbackInfo = customData != null ? customData.optString("playbackInfo") : null;
                if (currentLoad != null) {
                    sessionMatches.setValue(currentLoad.params.playbackInfo.equals(playbackInfo));
                }
            }
        }
    }

    private void setRemoteMediaClient(RemoteMediaClient client) {
        // Passing the client that is already attached does nothing, so repeated start or resume
        // events do not register the callbacks twice. The old client is always unregistered before
        // the field changes.
        if (remoteMediaClient != client) {
            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(sessionListener);
                remoteMediaClient.removeProgressListener(sessionListener);
            }
            remoteMediaClient = client;
            if (client != null) {
                client.registerCallback(sessionListener);
                // Asks for progress callbacks about once every 1000 ms, which drives
                // onProgressUpdated.
                client.addProgressListener(sessionListener, 1000);
                // State is synced before the availability listener is told, so a listener that
                // queries the player sees the new client's state.
                updateInternalState();

                if (sessionAvailabilityListenerRef != null && sessionAvailabilityListenerRef.get() != null) {
                    sessionAvailabilityListenerRef.get().onCastSessionAvailable();
                }
            } else if (sessionAvailabilityListenerRef != null && sessionAvailabilityListenerRef.get() != null) {
                sessionAvailabilityListenerRef.get().onCastSessionUnavailable();
            }
        }
    }

    /**
     * Encodes the playback info, stops any earlier fetch, builds the metadata URL and starts the
     * fetch with the LoadState as its request object. An encoding failure is reported as
     * INVALID_INIT_PARAMS and no request is made.
     */
    private void requestMetaData(final LoadState loadState) {
        String encodedInitParams;
        try {
            encodedInitParams = MetaCodec.encodePlaybackInfo(loadState.params.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            mainHandler.post(() -> {
                for (final PlaybackEventListener callback : eventListeners) {
                    callback.onLoadError(loadState.params, new ErrorDescription(
                            ErrorCodes.INVALID_INIT_PARAMS, "init params invalid", -1));
                }
            });
            return;
        }

        if (metaDataRequest != null) {
            metaDataRequest.stop();
        }
        // The encoded playback info forms the final path segment of the metadata endpoint.
        String metaDataUrl = "https://meta.ralronia.com/api/meta/" + encodedInitParams;
        // A token that VdoUtils.isJwt recognises is sent under the token query key; any other
        // value is sent under the otp key.
        String urlWithOtp = VdoUtils.isJwt(loadState.params.token) ?
                metaDataUrl + "?token=" + loadState.params.token :
                metaDataUrl + "?otp=" + loadState.params.token;

        metaDataRequest = new MetaFetcher(null);
        metaDataRequest.start(urlWithOtp, null, loadState /* use as `request` */, metaDataCallback);
    }

    /**
     * Used by joinSession, where the receiver already plays matching media, so no fetch or new
     * load request is sent. A new LoadState with loaded false is created, and requestStatus
     * prompts a fresh status so updateInternalState can fire onLoaded for it.
     */
    private void resumeSession(final VdoInitParams initParams, String meta) {
        currentLoad = new LoadState(initParams);

        try {
            currentLoad.mediaInfo = MetaCodec.decodeMediaInfo(meta, currentLoad.params);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException | MetadataException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));

            // Decoding failures while joining carry the join-session code, which separates them
            // from the parse failures in onMetaDataReceived.
            final ErrorDescription errorDescription = toErrorDescription(e, ErrorCodes.META_DATA_BAD_FORMAT_JOIN_SESSION);
            mainHandler.post(() -> {
                if (currentLoad != null) {
                    for (final PlaybackEventListener callback : eventListeners) {
                        callback.onLoadError(currentLoad.params, errorDescription);
                    }
                }
            });
            return;
        }

        remoteMediaClient.requestStatus();
    }

    // maps the receiver's player state to a VdoPlayer playback state
    private static int toPlaybackState(RemoteMediaClient remoteMediaClient) {
        int playerState = remoteMediaClient.getPlayerState();
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                return STATE_READY;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return STATE_BUFFERING;
            case MediaStatus.PLAYER_STATE_IDLE:
            default:
                return STATE_IDLE;
        }
    }

    /**
     * Runs only for a response that passed the callback's identity check. Three failures stop the
     * load, each with its own error code: parse or decode errors, no usable delivery format, and
     * failures reading the source, license, title or posters. A failure while building captions or
     * player options is logged and the load continues.
     */
    private void onMetaDataReceived(String meta) {
        if (currentLoad == null) {
            return;
        }

        final String deliveryFormat;
        try {
            // The field is assigned here so that getSourceUrlAndLicense, which reads the field and
            // not a parameter, sees this response.
            manifestParser = new LicenseValidator(meta);
            deliveryFormat = pickDeliveryFormat(manifestParser);
            currentLoad.mediaInfo = MetaCodec.decodeMediaInfo(meta, currentLoad.params);

        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException | MetadataException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            final ErrorDescription errorDescription = toErrorDescription(e, ErrorCodes.META_DATA_BAD_FORMAT_PARSING_SELECTED_TECH);
            mainHandler.post(() -> {
                if (currentLoad != null) {
                    for (final PlaybackEventListener callback : eventListeners) {
                        callback.onLoadError(currentLoad.params, errorDescription);
                    }
                }
            });
            return;
        }

        if (deliveryFormat == null) {
            final String message = "no supported media delivery format available";
            Log.e("CastVdoPlayer", "not supported");
            mainHandler.post(() -> {
                if (currentLoad != null) {
                    for (final PlaybackEventListener callback : eventListeners) {
                        callback.onLoadError(currentLoad.params, new ErrorDescription(
                                ErrorCodes.NO_SUPPORTED_MEDIA_DELIVERY_FORMAT, message, -1));
                    }
                }
            });
            return;
        }

        final String sourceUrl;
        final String media;
        final String licenseUrl;
        final String[] posters;
        try {
            Pair<String, String> res = getSourceUrlAndLicense(deliveryFormat, currentLoad.params);
            sourceUrl = res.first;
            licenseUrl = res.second;
            media = manifestParser.getTitle();
            posters = manifestParser.getPosterUrls();
        } catch (Exception e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            final ErrorDescription errorDescription = toErrorDescription(e, ErrorCodes.META_DATA_BAD_FORMAT_PARSING_TITLE);
            mainHandler.post(() -> {
                if (currentLoad != null) {
                    for (final PlaybackEventListener callback : eventListeners) {
                        callback.onLoadError(currentLoad.params, errorDescription);
                    }
                }
            });
            return;
        }

        ArrayList<MediaTrack> trackInfo = new ArrayList<>();
        // 0 means no active subtitle track chosen yet
        long preferredSubtitleId[] = new long[1];

        try {
            // Any exception in this block only resets playerOptions; any caption tracks already
            // added stay in trackInfo for the load request.
            PlayerOption playerOption = manifestParser.toPlayerOption(currentLoad.params.mediaId, currentLoad.params.configMap);
            ArrayList<Caption> captions = new ArrayList<>();
            manifestParser.getCaptions(captions);
            String langCode = currentLoad.params.preferredCaptionsLanguage;
            // When a preferred language is set, no default caption is computed, so a language that
            // matches no caption leaves every subtitle track inactive.
            Caption preferredCaptionTrack = langCode != null ? null : VdoUtils.getDefaultCaption(null, captions);
            long defaultSubtitleId = -1;
            // Track ids run 1, 3, 5 and so on, one per caption in list order. For example, three
            // captions get ids 1, 3 and 5.
            long trackId = 1;
            for (Caption caption : captions) {
                // A language match overwrites earlier matches, so the last matching caption wins.
                // For example, captions en, fr and en with preference en select id 5.
                if (null != langCode && langCode.equals(caption.getLang())) {
                    preferredSubtitleId[0] = trackId;
                } else if (caption.equals(preferredCaptionTrack)) {
                    defaultSubtitleId = trackId;
                }
                trackInfo.add(new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                        .setName(caption.getLabel()).setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(caption.getUrl()).setLanguage(caption.getLang()).build());
                trackId += 2;
            }
            // Without a language match, the default caption's id is used. If there is none either,
            // the array becomes null, so setActiveTrackIds gets null and no subtitle is turned on.
            if (preferredSubtitleId[0] == 0) {
                if (defaultSubtitleId != -1) {
                    preferredSubtitleId[0] = defaultSubtitleId;
                } else {
                    preferredSubtitleId = null;
                }
            }
            // Assigned only after captions and options have all been processed without an
            // exception.
            this.playerOptions = playerOption;
        } catch (Exception e) {
            VdoUtils.logError("CastVdoPlayer", Log.getStackTraceString(e));
            this.playerOptions = new PlayerOption();
        }

        title.setValue(media);

        // Custom data stores playbackInfo and the raw meta, which joinSession and
        // updateSessionMatch read back from the receiver later.
        com.google.android.gms.cast.MediaInfo castMediaInfo = buildMediaInfo(sourceUrl, licenseUrl, deliveryFormat, media, posters, currentLoad.params.playbackInfo, meta, trackInfo);
        // The load starts at the caller's resumeTimeMs and plays immediately only if autoplay is
        // set.
        MediaLoadRequestData mediaLoadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(castMediaInfo)
                .setActiveTrackIds(preferredSubtitleId)
                .setCurrentTime(currentLoad.params.resumeTimeMs)
                .setAutoplay(currentLoad.params.autoplay)
                .build();

        // No success callback is fired here. onLoaded follows once the receiver reports paused or
        // playing.
        remoteMediaClient.load(mediaLoadRequestData);
    }

    private String pickDeliveryFormat(LicenseValidator manifestParser) {
        String[] deliveryFormats = manifestParser.getTechValues();
        Log.d("CastVdoPlayer", Arrays.toString(deliveryFormats));
        // Formats are tried in the order the metadata lists them. dash is accepted only when the
        // metadata names a licence server; hlse is accepted unconditionally. Any other format is skipped.
        for (String format : deliveryFormats) {
            if ("dash".equals(format)
                    && !manifestParser.getLicenseServers().isEmpty()) {
                return "dash";
            }
            if ("hlse".equals(format)) {
                return "hlse";
            }
        }
        return null;
    }

    /**
     * Only the two formats pickDeliveryFormat can return are handled; any other value throws
     * IllegalArgumentException, which onMetaDataReceived reports as a title-parsing error.
     */
    private Pair<String, String> getSourceUrlAndLicense(String deliveryFormat, VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        if ("dash".equals(deliveryFormat)) {
            // For dash, the license URL is the licence server with the encoded init params appended
            // as a query. hlse carries no license URL.
            String licenseUrl = MetaCodec.appendQuery(manifestParser.getLicenseServers(), MetaCodec.encodeParams(initParams));
            return Pair.create(manifestParser.getDashManifest(), licenseUrl);
        }
        if ("hlse".equals(deliveryFormat)) {
            // A null license URL makes buildMediaInfo leave the licenseUrl key out of the custom
            // data.
            return Pair.create(manifestParser.getH6Manifest(), null);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Packs the source URL, a content type derived from the format, caption tracks, title and
     * first poster into a buffered-stream Cast MediaInfo. An unknown format throws
     * IllegalArgumentException before the builder is reached.
     */
    private static com.google.android.gms.cast.MediaInfo buildMediaInfo(String sourceUrl, String licenseUrl, String deliveryFormat, String title, String[] posters, String playbackInfo, String meta, ArrayList<MediaTrack> mediaTracks) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("playbackInfo", playbackInfo);
            jsonData.put("meta", meta);
            if (licenseUrl != null) {
                jsonData.put("licenseUrl", licenseUrl);
            }
        } catch (JSONException e) {
        }

        String contentType;
        if ("dash".equals(deliveryFormat)) {
            contentType = "application/dash+xml";
        } else if ("hlse".equals(deliveryFormat)) {
            contentType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Only the first poster URL is attached as an image; any others are not used.
        if (posters != null && posters.length > 0) {
            mediaMetadata.addImage(new WebImage(Uri.parse(posters[0])));
        }
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
        return new com.google.android.gms.cast.MediaInfo.Builder(sourceUrl)
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMediaTracks(mediaTracks)
                .setMetadata(mediaMetadata)
                .setCustomData(jsonData)
                .build();
    }

    /**
     * Uses the exception's message when it is non-empty and falls back to a fixed text otherwise.
     * The third argument is -1, where the fetch-failure paths pass the HTTP response code.
     */
    private static ErrorDescription toErrorDescription(Exception exception, int errorCode) {
        String exceptionMessage = exception.getMessage();
        String errorMessage = exceptionMessage != null && exceptionMessage.length() != 0
                ? exceptionMessage : "meta data in bad format";
        return new ErrorDescription(errorCode, errorMessage, -1);
    }

    /**
     * Both result callbacks check the request object against currentLoad by identity. That check
     * is what discards the responses of loads replaced by a later load() or joinSession.
     */
    private final MetaFetcher.MetaCallback metaDataCallback = new MetaFetcher.MetaCallback() {

        @Override
        public void onMetaReceived(Object request, int responseCode, String responseBody, long elapsed, String host, String requestId) {
            // A successful response is also dropped when the session went away during the fetch,
            // and no error is reported for it.
            if (currentLoad == request && remoteMediaClient != null) {
                onMetaDataReceived(responseBody);
            }
        }

        @Override
        public void onMetaNotReceived(Object request, int responseCode, String responseBody, Throwable e, String host, String requestId) {
            if (currentLoad == request) {
                String exception = (e != null) ? e.toString() : "";
                Log.e("CastVdoPlayer", "not received " + exception);

                final String message;
                int errorCode;
                final LoadState load = (LoadState) request;
                VdoInitParams params = load.params;

                // For 4xx, 404 maps to the not-found code and any other status maps to the
                // invalid-request code. parseErrorResponse can override both the code and the
                // message, while the HTTP status is kept as the third argument.
                if (responseCode >= 400 && responseCode < 500) {
                    message = "error getting meta data";
                    errorCode =  responseCode == 404 ? ErrorCodes.ERROR_VIDEO_OR_PLAYER_CONFIG_NOT_FOUND
                            : ErrorCodes.ERROR_GETTING_META_INVALID_REQUEST;
                    Pair<Integer, String> errorInfo = VdoUtils.parseErrorResponse(responseBody);
                    errorCode = (errorInfo.first != null) ? errorInfo.first : errorCode;
                    String serverMessage = (errorInfo.second != null) ? errorInfo.second : message;
                    final ErrorDescription errorDescription = new ErrorDescription(errorCode, serverMessage, responseCode);
                    mainHandler.post(()-> {
                        for (final PlaybackEventListener callback : eventListeners) {
                            callback.onLoadError(load.params, errorDescription);
                        }
                    });
                } else if (responseCode >= 500 && responseCode < 600) {
                    message = "error getting meta data";
                    errorCode = ErrorCodes.ERROR_GETTING_META_SERVER_ERROR;
                    final ErrorDescription errorDescription = new ErrorDescription(errorCode, message, responseCode);
                    mainHandler.post(()-> {
                        for (final PlaybackEventListener callback : eventListeners) {
                            callback.onLoadError(load.params, errorDescription);
                        }
                    });
                } else {
                    message = "error getting meta data";
                    errorCode = e instanceof IOException ? ErrorCodes.ERROR_GETTING_META_NETWORK_IO_ERROR
                            : ErrorCodes.ERROR_GETTING_META;
                    final ErrorDescription errorDescription = new ErrorDescription(errorCode, message, responseCode);
                    mainHandler.post(() -> {
                        for (final PlaybackEventListener callback : eventListeners) {
                            callback.onLoadError(params, errorDescription);
                        }
                    });
                }


            }
        }

        @Override
        public void onMetaUrlFailed(Object request, int errorCode, String host, boolean retryWithStream, String message) {
            // The failure itself arrives through onMetaNotReceived.
        }
    };

    /**
     * The session callbacks cast Session to CastSession, which holds because the listener is
     * registered only for CastSession.class. Start and resume attach the session's client, and end
     * and suspend detach it; the other callbacks only log or do nothing.
     */
    private final class SessionListener extends
            RemoteMediaClient.Callback
            implements
            SessionManagerListener,
            RemoteMediaClient.ProgressListener {

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onStatusUpdated() {
            // This is the only runtime path from receiver status changes into updateInternalState.
            updateInternalState();
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }

        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            // Progress is kept in currentLoad so getCurrentTime and getDuration still return the
            // last values after the client is detached.
            if (currentLoad != null) {
                currentLoad.positionMs = progressMs;
                currentLoad.durationMs = durationMs;
                for (final PlaybackEventListener callback : eventListeners) {
                    callback.onProgress(progressMs);
                }
            }
        }

        // SessionManagerListener implementation

        @Override
        public void onSessionStarting(Session session) {
            handleStarting((CastSession) session);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            CastSession castSession = (CastSession) session;
            handleStarted(castSession, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            CastSession castSession = (CastSession) session;
            logStartFailure(castSession, error);
        }

        @Override
        public void onSessionEnding(Session session) {
            CastSession castSession = (CastSession) session;
            logSessionEnding(castSession);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            CastSession castSession = (CastSession) session;
            handleEnded(castSession, error);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            CastSession castSession = (CastSession) session;
            handleResuming(castSession, sessionId);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            CastSession castSession = (CastSession) session;
            handleResumed(castSession, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            CastSession castSession = (CastSession) session;
            logResumeFailure(castSession, error);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            CastSession castSession = (CastSession) session;
            handleSuspended(castSession, reason);
        }

        public void handleStarting(CastSession castSession) {
        }

        public void handleStarted(CastSession castSession, String sessionId) {
            // setRemoteMediaClient ignores the call if this client is already attached.
            setRemoteMediaClient(castSession.getRemoteMediaClient());
        }

        public void logStartFailure(CastSession castSession, int error) {
            Log.e("CastVdoPlayer", "Session start failed. Error code " + error);
        }

        public void logSessionEnding(CastSession castSession) {
            Log.e("CastVdoPlayer", "Session Ended " + castSession.getSessionId());
        }

        public void handleEnded(CastSession castSession, int error) {
            Log.e("CastVdoPlayer", "Session Ended " + castSession.getSessionId());
            // Detaching here unregisters the callbacks and notifies the availability listener that
            // the session is gone.
            setRemoteMediaClient(null);
        }

        public void handleResuming(CastSession castSession, String sessionId) {
        }

        public void handleResumed(CastSession castSession, boolean wasSuspended) {
            setRemoteMediaClient(castSession.getRemoteMediaClient());
        }

        public void logResumeFailure(CastSession castSession, int error) {
            Log.e("CastVdoPlayer", "Session resume failed. Error code " + error);
        }

        public void handleSuspended(CastSession castSession, int reason) {
            // A suspended session is treated like an ended one. A later onSessionResumed attaches
            // the client again through handleResumed.
            setRemoteMediaClient(null);
        }
    }

    /**
     * Holds the state of one load. Its identity serves as the fetch token, and a fresh instance
     * starts with loaded false, so onLoaded fires again for each load() or joinSession.
     */
    private static final class LoadState {
        final VdoInitParams params;
        long positionMs;
        long durationMs;
        boolean loaded;
        MediaInfo mediaInfo;

        LoadState(final VdoInitParams initParams) {
            this.params = initParams;
        }
    }
}
