/*
 * Holds one process-wide ExoPlayer that several callers share, each registered under a user id.
 * acquire builds the player on first use, wiring DRM, CMCD, retry and buffering settings and a
 * PlaybackEventTracker, and records the id. releaseForKey removes an id and, once no ids remain,
 * tears down the tracker, clears cached manifests and data on a background thread, releases the
 * player and forgets the singleton, so the next acquire builds a fresh one. Playback mode and
 * buffer goal are read from preferences once, at construction.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.session.SessionFactory;
import com.ralronia.aegis.core.util.MpdUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PlayerManager {

    private static PlayerManager instance;

    private ExoPlayer player;

    private PlaybackEventTracker statsListener;

    private String playbackMode;

    private int bufferGoalMs;

    /**
     * Set once teardown has run; releaseInstance skips an instance marked this way.
     */
    private boolean released = false;

    // ids of the users currently holding this singleton
    private static final Set activeUsers = new HashSet();

    /**
     * Called for each MediaItem by the media source factory. Every item is tagged with the same
     * SDK session id and its own mediaId, and throughput hints come from ThroughputRequestConfig.
     */
    CmcdConfiguration.Factory cmcdFactory = new CmcdConfiguration.Factory() {
        @Override
        public CmcdConfiguration createCmcdConfiguration(MediaItem mediaItem) {
            CmcdConfiguration.RequestConfig requestConfig = new ThroughputRequestConfig(PlayerManager.this);
            return new CmcdConfiguration(SessionFactory.getSdkId(), mediaItem.mediaId, requestConfig, 0);
        }
    };

    private CacheStore cacheManager;

    private PlayerManager(Context context) {
        if (player == null) {
            loadSettings(context);

            // statsListener is built below (and dropped on release), so the callback looks it up
            // when stats are ready
            PlaybackStatsListener mediaStatsListener = new PlaybackStatsListener(false, (eventTime, stats) -> {
                if (statsListener != null) statsListener.onPlaybackStatsReady(eventTime, stats);
            });

            // Decoder fallback lets playback try another decoder when the first fails to
            // initialise; extension renderers are switched off, so only the platform MediaCodec
            // decoders are used.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context).forceEnableMediaCodecAsynchronousQueueing()
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // With the default BUFFERING_GOAL_MS of 50000, both the minimum and maximum buffer are
            // 50000 ms; a goal of 30000 gives 30000 for both. The goal must stay at least 2000,
            // because the builder requires the minimum buffer to be no smaller than the two
            // playback thresholds that follow.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            // the minimum buffer may not exceed a lower buffer goal
                            Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, bufferGoalMs),
                            bufferGoalMs,
                            1000, // min buffer required for play/resume after seek
                            2000 // min buffer required for play/resume after rebuffer
                    )
                    .build();

            DataSource.Factory dataSourceFactory = DownloadUtil.createDataSourceFactory(context);

            // Every media item goes through VdoDrmProvider for DRM sessions, LoadRetryPolicy for
            // load retries and the CMCD factory above for request data.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(dataSourceFactory)
                    .setDrmSessionManagerProvider(new VdoDrmProvider(context))
                    .setCmcdConfigurationFactory(cmcdFactory)
                    .setLoadErrorHandlingPolicy(new LoadRetryPolicy());

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context,
                    trackSelectionFactory);

            ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl);

            player = builder.build();

            cacheManager = CacheStore.getInstance(context);

            // The tracker is registered both as a player listener and as an analytics listener,
            // and it also receives the aggregated stats through the forwarding callback above.
            statsListener = new PlaybackEventTracker(context, player, cacheManager, mediaStatsListener);
            player.addListener(statsListener);
            player.addAnalyticsListener(statsListener);
        }
    }

    private void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PlaybackSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // The mode last requested through VdoPlayerSetting is the one this player plays in.
        PlaybackSettings.setVdoPlayingPlaybackMode(context, PlaybackSettings.getVdoRequestedPlaybackMode(context));
        // Reads back the value just written, so the mode is fixed for this player's lifetime; a
        // later change to the requested mode takes effect only on a new instance.
        this.playbackMode = PlaybackSettings.getVdoPlayingPlaybackMode(context);
        // Falls back to 50000 ms when the preference was never stored.
        this.bufferGoalMs = prefs.getInt("BUFFERING_GOAL_MS", 50000);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public PlaybackEventTracker getStatsListener() {
        return statsListener;
    }

    public String getPlaybackMode() {
        return this.playbackMode;
    }

    /**
     * Does nothing when no instance exists or the instance has already been torn down.
     */
    public static void releaseInstance(Context context, String userId) {
        PlayerManager instance = getInstance();
        if(instance != null && !instance.released) {
            instance.releaseForKey(context, userId);
        }
    }

    public void releaseForKey(Context context,String userId) {
        // Removing an id that was never added is harmless. Teardown happens only when the set
        // becomes empty, and repeated acquires with the same id count once, so a single release
        // for that id undoes them all.
        activeUsers.remove(userId);
        if(activeUsers.isEmpty()) {
            if(statsListener != null) {
                statsListener.destroy();
                statsListener.release();
            }

            // The clean-up is posted to a background thread, so cache and manifest deletion may
            // still be running after the player below is released and this method returns.
            clearData(context);
            if (player != null) {
                player.release();
            }
            player = null;
            statsListener = null;
            // Clearing the static reference lets the next acquire construct a new player;
            // activeUsers is static and carries over to that player.
            instance = null;

            this.released = true;
        }
    }

    /**
     * Creates the singleton on the first call only; later callers with a different Context still
     * get the player built from the first one.
     */
    public static synchronized PlayerManager acquire(Context context, String userId) {
        if (instance == null) {
            instance = new PlayerManager(context);
        }
        activeUsers.add(userId);
        return instance;
    }

    public static synchronized PlayerManager getInstance() {
        return instance;
    }

    private void clearData(Context context) {
        HandlerThread thread = new HandlerThread("ClrDataHandler");
        thread.start();
        // Runs on a freshly started HandlerThread so that file deletion stays off the caller's
        // thread.
        new Handler(Objects.requireNonNull(thread.getLooper())).post(() -> {
            MpdUtils.deleteManifestFiles(context);
            if (cacheManager != null) {
                cacheManager.clear();
                cacheManager = null;
            }
        });
    }

}
