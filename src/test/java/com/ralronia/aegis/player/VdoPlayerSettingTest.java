/*
 * Applies VdoPlayerSetting to the application before any player exists, then checks what the
 * shared PlayerManager player does with it. With a 60 s buffer goal, a prepared but paused player
 * buffers up to the goal and stops within 2 s of it. A 20 s goal, below the default minimum, is
 * kept the same way. The playback mode set here is reported by the manager once the playback
 * service is created, and in that mode a removed task clears the PlayerManager instance.
 */
package com.ralronia.aegis.player;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.core.playback.PlayerManager;
import com.ralronia.aegis.player.internal.VdoPlaybackService;
import com.ralronia.aegis.testing.LongHls;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job: applied player settings set the player's buffer goal and the playback service's mode. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerSettingTest {

    @Test
    public void appliedSettingsSetTheBufferGoalAndTheModeTheServiceActsOn() throws Exception {
        TestDecoders.install();
        // Settings are applied before the service or player exists, so the player created
        // afterwards is built with them.
        new VdoPlayerSetting.Builder()
                .setPlaybackBehavior(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS)
                .setMaxBufferMs(60_000)
                .build()
                .applySettings(RuntimeEnvironment.getApplication());
        try (StubServer stub = StubServer.start(); LongHls video = new LongHls(stub)) {
            // Creating the service is what makes PlayerManager.getInstance return a manager on the
            // next line.
            ServiceController<VdoPlaybackService> service = Robolectric.buildService(VdoPlaybackService.class).create();
            PlayerManager manager = PlayerManager.getInstance();
            assertEquals("CONTINUE_PLAYBACK_ON_BACK_PRESS", manager.getPlaybackMode());

            // paused, the player loads ahead up to its buffer goal and stops there
            ExoPlayer player = manager.getPlayer();
            player.setMediaItem(MediaItem.fromUri(video.url));
            player.prepare();
            // The first wait reaches the goal and the second waits for loading to stop. The upper
            // bound then allows for whole one-second segments fetched past the goal, e.g. a stop
            // at 61 s passes.
            waitUntil(() -> player.getBufferedPosition() >= 60_000);
            waitUntil(() -> !player.isLoading());
            assertTrue(player.getBufferedPosition() < 62_000);

            // in this mode, swiping the task away ends playback
            service.get().onTaskRemoved(null);
            // A null instance shows the manager was torn down by the task removal.
            assertNull(PlayerManager.getInstance());
        }
    }

    @Test
    public void aBufferGoalBelowTheDefaultMinimumIsKept() throws Exception {
        TestDecoders.install();
        new VdoPlayerSetting.Builder().setMaxBufferMs(20_000).build().applySettings(RuntimeEnvironment.getApplication());
        try (StubServer stub = StubServer.start(); LongHls video = new LongHls(stub)) {
            // Acquired under the key "test" and released under the same key at the end.
            ExoPlayer player = PlayerManager.acquire(RuntimeEnvironment.getApplication(), "test").getPlayer();
            player.setMediaItem(MediaItem.fromUri(video.url));
            player.prepare();
            waitUntil(() -> player.getBufferedPosition() >= 20_000);
            waitUntil(() -> !player.isLoading());
            // 22 s is the goal plus the same 2 s margin as the 60 s case.
            assertTrue(player.getBufferedPosition() < 22_000);
            PlayerManager.releaseInstance(RuntimeEnvironment.getApplication(), "test");
        }
    }
}
