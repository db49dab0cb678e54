/*
 * Runs the player fragment through the HostScreen rule: each test gets a fresh host screen, a
 * local server and an Events listener on the player. A three-second DASH video is seeked, sped up,
 * switched between fixed and adaptive tracks, and played to its end. Other tests cover a pause
 * asked for before loading finishes, clip bounds on a direct URL, a manifest the server lacks, and
 * USB debugging switched on. Each step waits on the main looper with waitUntil before asserting
 * player state or recorded event names.
 */
package com.ralronia.aegis.player;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.testing.HostScreen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: a host screen plays a direct URL through VdoPlayerSupportFragment. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerSupportFragmentTest {
    @Rule
    public final HostScreen screen = new HostScreen();

    /**
     * Builds params from only the server's base URL and the given path, with no other options.
     */
    private void load(String path) {
        screen.player.load(new VdoInitParams.Builder().configureMediaSource(screen.server.base + path).build());
    }

    @Test
    public void playsDirectUrlWithItsControlsToTheEnd() {
        load("/media/stub-clear-1/dash/manifest.mpd");
        waitUntil(() -> screen.events.has("onLoaded") && screen.player.getPlaybackState() == VdoPlayer.STATE_READY);
        assertTrue(screen.events.has("onLoading"));
        // The DASH video reports a duration of 2999 ms, just under three seconds.
        assertEquals(2999, screen.player.getDuration());

        // Pausing before the seek keeps the position at exactly 1500 once READY is reached;
        // playing would move it on.
        screen.player.setPlayWhenReady(false);
        screen.player.seekTo(1500);
        waitUntil(() -> screen.player.getPlaybackState() == VdoPlayer.STATE_READY);
        assertEquals(1500, screen.player.getCurrentTime());
        assertFalse(screen.player.getPlayWhenReady());

        screen.player.setPlaybackSpeed(2f);
        // The speed change reaches the listener later, so the test waits for the recorded value
        // before reading it back.
        waitUntil(() -> screen.events.speed == 2f);
        assertEquals(2f, screen.player.getPlaybackSpeed(), 0f);

        Track video = screen.player.getAvailableTracks()[0];
        assertEquals(Track.TYPE_VIDEO, video.type);
        screen.player.setSelectedTracks(new Track[] {video});
        // Choosing one video track fixes the quality, so selection is no longer adaptive;
        // Track.SET_ADAPTIVE turns it back on.
        assertFalse(screen.player.isAdaptive());
        screen.player.setSelectedTracks(new Track[] {Track.SET_ADAPTIVE});
        assertTrue(screen.player.isAdaptive());
        // The set is built before the rename, so the contains check relies on hashCode as well as
        // equals ignoring the label.
        Set<Track> listed = new HashSet<>(Arrays.asList(screen.player.getAvailableTracks()));
        video.label = video.label + " (renamed)"; // equal tracks whatever their labels
        assertTrue(listed.contains(video));

        screen.player.setPlayWhenReady(true);
        // Resumed from 1500 ms at double speed, the video plays to its end and reports progress on
        // the way.
        waitUntil(() -> screen.events.has("onMediaEnded"));
        assertTrue(screen.events.has("onProgress"));
        assertEquals(VdoPlayer.STATE_ENDED, screen.player.getPlaybackState());
    }

    @Test
    public void aPauseAskedForWhileLoadingHoldsAtReady() {
        // the params autoplay
        load("/media/stub-clear-1/dash/manifest.mpd");
        // Asked for straight after load and before READY, the pause must outlast the params'
        // autoplay.
        screen.player.setPlayWhenReady(false);
        waitUntil(() -> screen.events.has("onLoaded") && screen.player.getPlaybackState() == VdoPlayer.STATE_READY);
        assertFalse(screen.player.getPlayWhenReady());
    }

    @Test
    public void clipBoundsWithoutAnAnalyticsSessionGetReady() {
        // a direct URL has no analytics session
        screen.player.load(new VdoInitParams.Builder().configureMediaSource(screen.server.base
                + "/media/stub-clear-1/dash/manifest.mpd").setClips(500, 2500).build());
        // Only readiness is checked: clipping from 500 to 2500 ms must not stall the load.
        waitUntil(() -> screen.events.has("onLoaded") && screen.player.getPlaybackState() == VdoPlayer.STATE_READY);
    }

    @Test
    public void missingUrlEndsInLoadErrorWithTheHttpCode() {
        load("/media/no-such-video/manifest.mpd");
        // error is set by both onLoadError and onError, so the test waits on it and then checks
        // which one fired.
        waitUntil(() -> screen.events.error != null);
        assertTrue(screen.events.has("onLoadError"));
        // 404 on a URL that is not an HLS playlist
        assertEquals(5112, screen.events.error.errorCode);
    }

    @Test
    public void usbDebuggingStopsPlaybackUnlessTheParamsAllowIt() {
        // ADB_ENABLED is set in Robolectric's global settings before the load, so the player sees
        // it when loading starts.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ADB_ENABLED, 1);
        screen.player.load(new VdoInitParams.Builder()
                .configureMediaSource(screen.server.base + "/media/stub-clear-1/dash/manifest.mpd")
                .setAllowAdbDebugging(false)
                .build());
        waitUntil(() -> screen.events.error != null);
        // With adb on and the params refusing it, the load fails with code 1202 and never reports
        // onLoaded.
        assertEquals(1202, screen.events.error.errorCode);
        assertFalse(screen.events.has("onLoaded"));
    }
}
