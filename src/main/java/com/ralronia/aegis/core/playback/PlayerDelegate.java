/*
 * Implements VdoPlayer as a front that owns a lifecycle state and at most one load session,
 * forwarding playback queries and commands to the session's stream player once it exists and
 * returning fixed defaults before then. A load builds a PlayerSession whose LoadSpecPreparer
 * prepares the request and reports back through onPlayerReady or onError. onPlayerReady builds a
 * DashPlayer, HlsPlayer, H6Player or ExternalPlayer by stream type and hands it the stored
 * listeners, view references and prepared config. Listeners and the playWhenReady value are kept
 * here so they outlive each stream player and are replayed onto the next one. Only the UNPACKED
 * state accepts loads and prepared results, and most public methods assert they run on the main
 * thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.guard.BuildGuard;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class PlayerDelegate implements VdoPlayer, LoadSpecPreparer.PlaybackSuccess {
    private static final String TAG = "PDelegate";

    private final Context context;
    private final Player player;
    /**
     * Lifecycle state, changed only through transition; it starts at CREATED and the constructor
     * moves it to UNPACKED.
     */
    private PlayerState state = PlayerState.CREATED;
    /**
     * Set by the UNPACKED transition and nulled by PACKED; attachPlayer returns early while it is
     * null, so a session prepared without a container gets no stream player.
     */
    private PlayerContainer container;

    /**
     * These three weak references are never read here; attachPlayer passes them to each new stream
     * player.
     */
    private final WeakReference textOutputRef;
    private final WeakReference viewListenerRef;
    private final WeakReference subtitleListenerRef;
    private PlayerApi.OptionListener optionListener;

    private final BuildGuard mainThreadGuard;
    /**
     * Caller listeners, kept while no stream player exists so replayListeners can attach them to
     * each new one; cleared by pack. Copy-on-write lets posted callbacks iterate while listeners
     * are added or removed.
     */
    private final CopyOnWriteArraySet listeners;
    /**
     * Both run on the main looper; delayHandler carries only the waiting-message timer, so load
     * and seekTo can cancel it without dropping listener callbacks posted on mainHandler, which
     * pack clears.
     */
    private final Handler mainHandler, delayHandler;
    /**
     * Ready callback from attach; onPlayerReady calls onPrepared on it, and load clears it.
     */
    private VdoPlayerView.Callback callback;
    /**
     * URL from attach, reused by every later PlayerSession built in load or in the UNPACKED
     * transition.
     */
    private String mediaUrl;
    private AutoResumeCallback autoResume;
    private String subtitleLanguage = null;
    private TextView waitingView;
    /**
     * Last value given to setPlayWhenReady; getPlayWhenReady returns it while no stream player
     * exists.
     */
    private boolean playWhenReady;
    /** set while a playWhenReady value waits for the next stream player */
    private boolean playWhenReadyPending;

    /**
     * Current load, or null before the first load and after stop, pack or release.
     */
    private PlayerSession session;


    /**
     * Receives the analytics session of each prepared load; LiveData.setValue must run on the main
     * thread, which onPlayerReady asserts.
     */
    private MutableLiveData loadedAnalyticsSession = new MutableLiveData();

    public PlayerDelegate(@NonNull Context context, Player player,
                          PlayerContainer container,
                          WeakReference textOutputRef,
                          WeakReference viewListenerRef,
                          WeakReference subtitleListener,
                          PlayerApi.OptionListener optionListener) {
        this.context = context;
        this.player = player;
        this.textOutputRef = textOutputRef;
        this.viewListenerRef = viewListenerRef;
        this.subtitleListenerRef = subtitleListener;
        this.optionListener = optionListener;
        mainThreadGuard = BuildGuard.getInstance(context);
        this.listeners = new CopyOnWriteArraySet();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.delayHandler = new Handler(Looper.getMainLooper());


        // Initialize
        try {
            // A Pair with a null second stores the container without starting a session; a failed
            // transition is only logged.
            transition(PlayerState.UNPACKED, Pair.create(container, null));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        this.autoResume = null;

        // show a waiting message if nothing has been loaded after 5 seconds
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            // The timer is armed only if the underlying Player is idle now; when it fires, the
            // view goes into the container passed to this constructor, not the current field.
            delayHandler.postDelayed(() -> {
                waitingView = new TextView(container.getContext());
                String button = PlayerUtils.getLocalizedText(container.getContext(),
                        "VDO_WAITING_FOR_VIDEO", R.string.vdo_waiting_for_video);
                waitingView.setText(button);
                waitingView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                container.addView(waitingView, params);
            }, 5000);
        }
    }

    public boolean isPacked() {
        return state == PlayerState.PACKED;
    }

    public boolean isReleased() {
        return state == PlayerState.RELEASED;
    }

    /**
     * Listeners are cleared before the transition, so a later stream player receives none of the
     * earlier registrations. From RELEASED the transition throws, and the exception is only logged
     * with the state left unchanged.
     */
    public void pack() {
        mainThreadGuard.assertMainThread();
        listeners.clear();
        try {
            transition(PlayerState.PACKED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The listener is stored for future stream players and also added at once to the current one;
     * the set ignores a listener already present.
     */
    @Override
    public void addPlaybackEventListener(@NonNull PlaybackEventListener listener) {
        mainThreadGuard.assertMainThread();
        if (listener == null || listeners == null) return;
        listeners.add(listener);
        if (session != null && session.streamPlayer != null) session.streamPlayer.addPlaybackEventListener(listener);
    }

    /**
     * Position defaults to 0 without a stream player, and tracks are recorded only for
     * non-adaptive streams, so an adaptive stream yields null tracks. The result is null whenever
     * there is no session, even though position and tracks were read.
     */
    public PlaybackState snapshot() {
        mainThreadGuard.assertMainThread();
        long position = 0L;
        Track[] tracks = null;
        if (session != null && session.streamPlayer != null) {
            position = session.streamPlayer.getCurrentTime();
            if (!session.streamPlayer.isAdaptive()) tracks = session.streamPlayer.getSelectedTracks();
        }
        return session == null ? null : new PlaybackState(session.initParams, position, subtitleLanguage, tracks, getPlaybackSpeed(), getPlayWhenReady());
    }

    @NonNull
    @Override
    public Track[] getAvailableTracks() {
        mainThreadGuard.assertMainThread();
        if (session == null) return new Track[0];
        if (session.streamPlayer == null) return new Track[0];
        return session.streamPlayer.getAvailableTracks();
    }

    @Override
    public long getBufferedTime() {
        mainThreadGuard.assertMainThread();
        if (session == null) return 0L;
        if (session.streamPlayer == null) return 0L;
        return session.streamPlayer.getBufferedTime();
    }

    @Override
    public long getCurrentLiveOffset() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.getCurrentLiveOffset();
        return 0L;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        mainThreadGuard.assertMainThread();
        if (session == null) return null;
        if (session.streamPlayer == null) return null;
        return session.streamPlayer.getCurrentMedia();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.getCurrentMediaItemIndex();
        return 0;
    }

    @Override
    public long getCurrentTime() {
        mainThreadGuard.assertMainThread();
        if (session == null) return 0L;
        if (session.streamPlayer == null) return 0L;
        return session.streamPlayer.getCurrentTime();
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.getCurrentTimeline();
        // An empty timeline rather than null stands in while nothing is loaded.
        return VdoTimeLine.EMPTY;
    }

    @Override
    public long getDuration() {
        mainThreadGuard.assertMainThread();
        if (session == null) return 0L;
        if (session.streamPlayer == null) return 0L;
        return session.streamPlayer.getDuration();
    }

    @Override
    public boolean getPlayWhenReady() {
        mainThreadGuard.assertMainThread();
        // Without a stream player the stored flag is returned, so a value set before loading reads
        // back unchanged.
        if (session == null) return playWhenReady;
        if (session.streamPlayer == null) return playWhenReady;
        return session.streamPlayer.getPlayWhenReady();
    }

    @Override
    public Object getPlaybackProperty(String key) {
        mainThreadGuard.assertMainThread();
        if (session == null) return null;
        if (session.streamPlayer == null) return null;
        return session.streamPlayer.getPlaybackProperty(key);
    }

    @Override
    public float getPlaybackSpeed() {
        mainThreadGuard.assertMainThread();
        // Normal speed is reported while nothing is loaded.
        if (session == null) return 1.0f;
        if (session.streamPlayer == null) return 1.0f;
        return session.streamPlayer.getPlaybackSpeed();
    }

    @Override
    public int getPlaybackState() {
        mainThreadGuard.assertMainThread();
        // Idle is reported while nothing is loaded, matching a player that has no media.
        if (session == null) return Player.STATE_IDLE;
        if (session.streamPlayer == null) return Player.STATE_IDLE;
        return session.streamPlayer.getPlaybackState();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        mainThreadGuard.assertMainThread();
        if (session == null) return new PlayerOption();
        if (session.streamPlayer == null) return new PlayerOption();
        return session.streamPlayer.getPlayerOptions();
    }

    @NonNull
    @Override
    public Track[] getSelectedTracks() {
        mainThreadGuard.assertMainThread();
        if (session == null) return new Track[0];
        if (session.streamPlayer == null) return new Track[0];
        return session.streamPlayer.getSelectedTracks();
    }

    @Override
    public boolean isAdaptive() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null && session.streamPlayer.isAdaptive()) return true;
        return false;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.isCurrentMediaItemLive();
        return false;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.isCurrentMediaItemSeekable();
        return false;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) return session.streamPlayer.isCurrentWindowDynamic();
        return false;
    }

    @Override
    public boolean isSpeedControlSupported() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null && session.streamPlayer.isSpeedControlSupported()) return true;
        return false;
    }

    @Override
    public void load(@NonNull VdoInitParams params) {
        // Equal init params on the current session make the call a no-op, before the main-thread
        // check; reloading the same media needs stop or retry first.
        if (session != null && session.initParams.equals(params)) return;
        mainThreadGuard.assertMainThread();

        // reset before load
        delayHandler.removeCallbacksAndMessages(null);
        // A ready callback from attach is dropped, so onPrepared is not reported for loads started
        // here.
        callback = null;
        if (container != null) container.bindParams(params);
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
            if (container != null) container.removeView(waitingView);
        }

        // Only UNPACKED starts a session; the null resume state means playback starts fresh rather
        // than from a snapshot.
        if (state == PlayerState.UNPACKED) {
            this.startSession(new PlayerSession(this.mediaUrl, params, this.player, null,
                    this.context, this));
        } else if (state == PlayerState.PACKED) {
            VdoUtils.logError(TAG, "Cannot load, player not ready");
        } else if (state == PlayerState.RELEASED) {
            VdoUtils.logError(TAG, "released, cannot load");
        } else {
            VdoUtils.logError(TAG, "Error loading");
        }

    }

    @Override
    public void release() {
        try {
            transition(PlayerState.RELEASED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    @Override
    public void removePlaybackEventListener(@NonNull PlaybackEventListener listener) {
        mainThreadGuard.assertMainThread();
        if (listener == null || listeners == null) return;
        listeners.remove(listener);
        if (session != null && session.streamPlayer != null) session.streamPlayer.removePlaybackEventListener(listener);
    }

    @Override
    public void retry() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) {
            session.streamPlayer.retry();
        } else if (session != null) {
            // The failed session is dropped first, as load ignores the params of the current one.
            VdoInitParams params = session.initParams;
            session.release();
            session = null;
            load(params);
        }
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener listener) {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) session.streamPlayer.searchInSelectedSubtitle(query, listener);
    }

    @Override
    public void seekTo(long positionMs) {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) session.streamPlayer.seekTo(positionMs);

        // hide the waiting TextView
        delayHandler.removeCallbacksAndMessages(null);
        if (waitingView != null && container != null) {
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
    }

    @Override
    public void seekToDefaultPosition() {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) session.streamPlayer.seekToDefaultPosition();
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback listener) {
        mainThreadGuard.assertMainThread();
        this.autoResume = listener;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        mainThreadGuard.assertMainThread();
        // always save playWhenReady state; without a stream player it is applied to the next one
        this.playWhenReady = playWhenReady;
        if (session != null && session.streamPlayer != null) session.streamPlayer.setPlayWhenReady(playWhenReady);
        else playWhenReadyPending = true;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        mainThreadGuard.assertMainThread();
        if (session != null && session.streamPlayer != null) session.streamPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public void setSelectedTracks(@NonNull Track[] tracks) {
        mainThreadGuard.assertMainThread();
        for (Track t : tracks) {
            if (t.type == C.TRACK_TYPE_TEXT) {
                subtitleLanguage = t == Track.DISABLE_CAPTIONS ? "none" : t.language;
                break;
            }
        }
        if (session != null && session.streamPlayer != null) session.streamPlayer.setSelectedTracks(tracks);
    }

    @Override
    public void stop() {
        if (session != null) session.release();
        session = null;
    }

    private void startSession(PlayerSession session) {
        // The container is reset before any check, even when the load is then refused.
        if (container != null) container.reset();

        // check media3 version
        try {
            // On a failed version check, error 1203 is posted to every listener and the new
            // session is never stored, so any previous session stays current.
            if (!session.initParams.skipMedia3VersionCheck) VdoUtils.verifyMedia3Version();
        } catch (RuntimeException re) {
            String msg = re.getMessage();
            Log.e("VdoPlayer", msg != null ? msg : "ExoPlayer not found");
            if (msg == null) msg = ErrorMessages.messageFor(1203);
            ErrorDescription error = new ErrorDescription(1203, msg, -1);
            mainHandler.post(() -> {
                if (listeners != null) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        PlaybackEventListener listener = (PlaybackEventListener) iterator.next();
                        listener.onLoadError(session.initParams, error);
                    }
                }
            });
            return;
        }

        // Checked after the version check, so a released delegate can still post the version
        // error.
        if (state == PlayerState.RELEASED) {
            VdoUtils.logError(TAG, "released, cannot load");
            return;
        }
        // The previous session is released when its init params differ from the new one's.
        if (this.session != null && !this.session.initParams.equals(session.initParams)) this.session.release();
        this.session = session;
        handleSession(session);
    }

    private void handleSession(PlayerSession session) {
        // Only UNPACKED prepares; otherwise the session stays stored but is never prepared.
        if (state != PlayerState.UNPACKED) {
            VdoUtils.logError(TAG, "abort handle");
            return;
        }
        mainHandler.post(() -> {
            // onLoading is skipped for offline-only loaders and sent to each listener after this
            // method returns.
            if (listeners != null && !session.loader.offlineOnly) for (Object o : listeners) ((PlaybackEventListener) o).onLoading(session.initParams);
        });
        try {
            // A failure thrown by prepare is only logged, so listeners get no onLoadError for it.
            session.loader.prepare(this.context, session);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the URL and ready callback, then starts a session only if the underlying Player
     * already holds a media item from which init params can be extracted; otherwise a later load
     * is needed. No state check happens here; startSession and handleSession refuse RELEASED and
     * non-UNPACKED states.
     */
    public void attach(String mUrl, VdoPlayerView.Callback ready) {
        mediaUrl = mUrl;
        callback = ready;

        MediaItem item = this.player.getCurrentMediaItem();
        if (item == null) return;
        VdoInitParams params = PlayerUtils.extractInitParams(item);

        // handle initParams
        if (params == null) return;

        this.startSession(new PlayerSession(mUrl, params, this.player, null, this.context, this));
    }

    @Override
    public void onPlayerReady(Object result, PlayerApi.SessionConfig preparedInfo, StreamType streamType, AnalyticsSession analyticsSession) {
        mainThreadGuard.assertMainThread();
        VdoUtils.logInfo(TAG, "prepared");
        // Captured before the checks; once they pass it is the same object as the field.
        PlayerSession session = this.session;

        if (state != PlayerState.UNPACKED) return;
        // Results of replaced or stopped sessions do not equal the current session and are
        // dropped.
        if (this.session == null || this.session.equals(result) == false) return;
        // A value the caller set before this stream player existed replaces the session's.
        if (playWhenReadyPending) preparedInfo = new PlayerApi.SessionConfig(preparedInfo.initParams,
                preparedInfo.metadata, preparedInfo.startPositionMs, preparedInfo.captionLanguage,
                preparedInfo.selectedTracks, preparedInfo.integrityCloudId, preparedInfo.encodedSubtitles,
                preparedInfo.downloadMetadata, preparedInfo.download, preparedInfo.playbackMode,
                preparedInfo.playbackSpeed, playWhenReady, preparedInfo.restored, preparedInfo.playerViewId,
                preparedInfo.basePath, preparedInfo.live);
        // Cleared even when no value was pending, so a later setPlayWhenReady before the next
        // stream player sets it again.
        playWhenReadyPending = false;
        session.preparedInfo = preparedInfo;
        session.streamType = streamType;
        session.analyticsSession = analyticsSession;

        loadedAnalyticsSession.setValue(analyticsSession);
        // Needs preparedInfo, streamType and analyticsSession set on the session first, since
        // attachPlayer reads all three.
        attachPlayer(session);

        // onPrepared is called only if the underlying Player is ready or buffering right now;
        // otherwise it is not called from here.
        if (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) if (callback != null) callback.onPrepared();

    }

    @Override
    public void onError(Object result, ErrorDescription error) {
        mainThreadGuard.assertMainThread();
        VdoUtils.logError(TAG, "not prepared " + error.toString());

        if (state != PlayerState.UNPACKED) return;
        // Same staleness filter as onPlayerReady.
        if (session == null || session.equals(result) == false) return;
        // The posted task reads the session field when it runs, so if stop has nulled it by then
        // nothing is delivered.
        mainHandler.post(() -> {
            if (listeners == null || session == null) return;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                PlaybackEventListener listener = (PlaybackEventListener) iterator.next();
                listener.onLoadError(session.initParams, error);
            }
        });
    }

    @Override
    public void onMediaLoaded(String metaJson) {
        try {
            // parse the metadata
            LicenseValidator validator = new LicenseValidator(metaJson);
            HashMap<String, Object> configs = new HashMap<>();
            String mediaId = "";
            PlayerOption option;
            // Without a session the config map and media id keep their defaults.
            if (session != null) {
                configs = session.initParams.configMap;
                mediaId = session.initParams.mediaId;
            }
            Posters posters = new Posters();
            // Without a session (stopped, packed or released) there is no media metadata.
            VdoMediaMetadata media = session != null ? session.initParams.vdoMediaMetadata : null;
            // The poster is passed to toPlayerOption only when the metadata has one.
            if(media !=null && media.getPoster() !=null) {
               option = validator.toPlayerOption(mediaId, configs,null, posters.copy(media.getPoster().toString(), 0));
            } else {
               option = validator.toPlayerOption(mediaId, configs,null);
            }
            for (PlaybackEventListener listener : (CopyOnWriteArraySet<PlaybackEventListener>) listeners) {
                listener.onMetaDataLoaded(option);
            }
            // option listener
            optionListener.onOptionsLoaded(option);
        } catch (MetadataException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void transition(PlayerState state, Pair params) {
        // check allow
        String from = this.state + " -> " + state;
        switch (this.state) {
            case UNPACKED:
            case PACKED:
                if (state == PlayerState.CREATED) throw new IllegalStateException("Transition not allowed: " + from);
                break;
            case RELEASED:
                if (state != PlayerState.RELEASED) throw new IllegalStateException("Transition not allowed: " + from);
                break;
        }

        // set
        this.state = state;
        VdoUtils.logInfo(TAG, "Transition " + from);

        // apply
        applyState(params);

    }

    private void applyState(Pair params) {
        switch (this.state) {
            case CREATED:
                break;
            case PACKED:
                // The surface is cleared only if the Player offers that command.
                if (player.getAvailableCommands().contains(Player.COMMAND_SET_VIDEO_SURFACE)) player.clearVideoSurface();

                // clear ref
                container = null;
                // Drops posted listener callbacks such as pending onLoading or onError.
                mainHandler.removeCallbacksAndMessages(null);
                if (this.session != null) session.release();
                // after release
                session = null;
                break;
            case UNPACKED:
                // Every shown caller passes a Pair here, the constructor with a null second.
                if (params != null) {
                    // container and optional resume state
                    container = (PlayerContainer) params.first;
                    PlaybackState state = (PlaybackState) params.second;
                    // A PlaybackState such as one from snapshot starts a resumed session with its
                    // params, using the stored media URL.
                    if (state != null) this.startSession(new PlayerSession(this.mediaUrl, state.initParams, this.player, state, this.context, this));
                }
                break;
            case RELEASED:
                if (this.session != null) session.release();
                // after release
                session = null;
                break;
        }
    }

    private void attachPlayer(PlayerSession session) {
        if (container == null) return;

        // create the correct player
        if (StreamType.DASH == session.streamType) session.streamPlayer = new DashPlayer(this.context, this.player, container.surfaceView, session.analyticsSession);
        else if (StreamType.HLSE == session.streamType) session.streamPlayer = new HlsPlayer(this.context, this.player, container.surfaceView, session.analyticsSession);
        else if (StreamType.H6 == session.streamType) session.streamPlayer = new H6Player(this.context, this.player, container.surfaceView, session.analyticsSession);
        else session.streamPlayer = new ExternalPlayer(this.context, this.player, container.surfaceView, session.analyticsSession);

        // add listeners
        session.streamPlayer.setViewListener(viewListenerRef);
        session.streamPlayer.setTextOutputRef(textOutputRef);
        session.streamPlayer.setListenerRef(subtitleListenerRef);
        // add Listener
        replayListeners(session.streamPlayer);

        // pass the prepared request
        session.streamPlayer.setSession(session.preparedInfo);

        // set properties
        session.streamPlayer.setAutoResumeCallback(autoResume);
    }

    /**
     * Adds every stored listener to the given player; the caller must pass a freshly built stream
     * player.
     */
    private void replayListeners(VdoPlayer player) {
        if (listeners == null) return;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            PlaybackEventListener listener = (PlaybackEventListener) iterator.next();
            player.addPlaybackEventListener(listener);
        }
    }

    /**
     * Lifecycle of the delegate, enforced by transition.
     */
    private enum PlayerState {
        CREATED,
        UNPACKED,
        PACKED,
        RELEASED
    }

    /**
     * One load: the request fixed at construction plus fields onPlayerReady fills in once
     * preparation succeeds.
     */
    private static class PlayerSession {
        final LoadSpecPreparer loader;
        final VdoInitParams initParams;
        final PlaybackState resumeState;
        PlayerApi.SessionConfig preparedInfo;
        StreamType streamType;
        PlayerApi streamPlayer;
        AnalyticsSession analyticsSession;

        PlayerSession(String url, VdoInitParams params, Player player, PlaybackState state, Context context, LoadSpecPreparer.PlaybackSuccess paramCallback) {
            this.initParams = params;
            this.resumeState = state;
            // Whether the underlying Player already plays these params is passed to the loader.
            boolean load = VdoUtils.isPlayingWith(player, params);
            this.loader = new LoadSpecPreparer(context, url, params, state, load, CacheStore.getInstance(context), paramCallback);
        }

        /**
         * The loader is always released; a stream player, if one was built, is then stopped,
         * released and destroyed in that order.
         */
        void release() {
            loader.release();
            if (streamPlayer == null) return;
            // clear
            streamPlayer.stop();
            streamPlayer.release();
            streamPlayer.destroy();
        }
    }

}
