/*
 * Checks auto-resume across two host screens that load the same six-minute HLS video with
 * auto-resume on. The first player plays past the 100 s seek point while the test reads the
 * position stored in CacheStore under the params' media id. The screen is then destroyed. A second
 * screen's player loads the same params and must report that exact position through its
 * auto-resume callback, sit at it, and stay paused. The first load must not report anything,
 * because nothing was saved yet.
 */
package com.ralronia.aegis.player;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.testing.HostActivity;
import com.ralronia.aegis.testing.LongHls;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: with auto-resume on, the next load of a video starts where the viewer left it. */
@RunWith(RobolectricTestRunner.class)
public class AutoResumeTest {

    @Test
    public void nextLoadStartsAtThePositionSavedWhilePlaying() throws Exception {
        TestDecoders.install();
        try (StubServer stub = StubServer.start(); LongHls video = new LongHls(stub)) {
            ActivityController<HostActivity> host = HostActivity.start();
            VdoPlayer player = host.get().player;
            // -1 means the callback has not reported yet, so the second load can wait for a real
            // value.
            AtomicLong told = new AtomicLong(-1);
            player.setAutoResumeCallback(told::set);
            VdoInitParams params = new VdoInitParams.Builder().configureMediaSource(video.url)
                    .enableAutoResume().build();

            player.load(params);
            waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
            assertEquals(-1, told.get());
            player.seekTo(100_000);
            // Playing six seconds beyond the seek target gives the player time to store a position
            // while playing.
            waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getCurrentTime() > 106_000);
            CacheStore store = CacheStore.getInstance(RuntimeEnvironment.getApplication());
            // loadPosition returns a pair whose first value holds the position as text, parsed
            // here to milliseconds.
            long saved = Long.parseLong(store.loadPosition(params.mediaId).first);
            assertTrue(saved > 100_000);

            // Ending the first screen makes the next load run in a new host and player, which can
            // only learn the position from the store.
            host.pause().stop().destroy();

            host = HostActivity.start();
            VdoPlayer next = host.get().player;
            next.setAutoResumeCallback(told::set);
            next.load(params);
            // Waits for both the callback and READY, since either may arrive first.
            waitUntil(() -> told.get() != -1 && next.getPlaybackState() == VdoPlayer.STATE_READY);
            assertEquals(saved, told.get());
            assertEquals(saved, next.getCurrentTime());
            // A resumed load starts paused rather than playing.
            assertFalse(next.getPlayWhenReady());
            host.pause().stop().destroy();
        }
    }
}
