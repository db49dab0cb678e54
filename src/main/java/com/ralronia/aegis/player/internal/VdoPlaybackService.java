/*
 * Runs a media library service that owns one player for its whole lifetime. onCreate acquires a
 * PlayerManager under a fresh random key and wraps its ExoPlayer in a library session.
 * onGetSession hands that session to controllers. releaseResources undoes both steps when the
 * service is destroyed, or, in one playback mode, when its task is removed.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.core.playback.LibraryCallback;
import com.ralronia.aegis.core.playback.PlayerManager;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService
        implements MediaLibraryService.MediaLibrarySession.Callback {
    private MediaLibraryService.MediaLibrarySession mediaSession = null;
    private PlayerManager playerManager;
    /**
     * Random per-instance key, and the release call must pass the same key that was used to
     * acquire.
     */
    private String sessionId;

    /**
     * Nulling both fields makes a second call, such as onDestroy after onTaskRemoved, do nothing.
     */
    private void releaseResources() {
        if (playerManager != null) {
            playerManager.releaseForKey(getBaseContext(), sessionId);
        }
        playerManager = null;

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sessionId = UUID.randomUUID().toString();
        playerManager = PlayerManager.acquire(getBaseContext(), sessionId);
        ExoPlayer exoPlayer = playerManager.getPlayer();
        LibraryCallback libraryCallback = new LibraryCallback(playerManager.getStatsListener());
        mediaSession = new MediaLibraryService.MediaLibrarySession.Builder(this, exoPlayer, libraryCallback)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Only when the mode string matches CONTINUE_PLAYBACK_ON_BACK_PRESS does removing the task
        // stop the service and free the player; other modes leave playback running.
        if (playerManager.getPlaybackMode()
                .equals(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())) {
            stopSelf();
            releaseResources();
        }
    }

    @Override
    public MediaLibraryService.MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session.
        return mediaSession;
    }
}
