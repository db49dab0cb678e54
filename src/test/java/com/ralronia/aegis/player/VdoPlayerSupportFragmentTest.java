package com.ralronia.aegis.player;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.testing.Events;
import com.ralronia.aegis.testing.HostActivity;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job: a host screen plays a direct URL through VdoPlayerSupportFragment. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerSupportFragmentTest {
    private static StubServer server;
    private final Events events = new Events();
    private ActivityController<HostActivity> host;
    private VdoPlayer player;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startHost() {
        TestDecoders.install();
        host = HostActivity.start();
        player = host.get().player;
        player.addPlaybackEventListener(events);
    }

    @After
    public void stopHost() {
        host.pause().stop().destroy();
    }

    private void load(String path) {
        player.load(new VdoInitParams.Builder().configureMediaSource(server.base + path).build());
    }

    @Test
    public void playsDirectUrlWithItsControlsToTheEnd() {
        load("/media/stub-clear-1/dash/manifest.mpd");
        waitUntil(() -> events.has("onLoaded") && player.getPlaybackState() == VdoPlayer.STATE_READY);
        assertTrue(events.has("onLoading"));
        assertEquals(2999, player.getDuration());

        player.setPlayWhenReady(false);
        player.seekTo(1500);
        waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
        assertEquals(1500, player.getCurrentTime());
        assertFalse(player.getPlayWhenReady());

        player.setPlaybackSpeed(2f);
        waitUntil(() -> events.speed == 2f);
        assertEquals(2f, player.getPlaybackSpeed(), 0f);

        Track video = player.getAvailableTracks()[0];
        assertEquals(Track.TYPE_VIDEO, video.type);
        player.setSelectedTracks(new Track[] {video});
        assertFalse(player.isAdaptive());
        player.setSelectedTracks(new Track[] {Track.SET_ADAPTIVE});
        assertTrue(player.isAdaptive());

        player.setPlayWhenReady(true);
        waitUntil(() -> events.has("onMediaEnded"));
        assertTrue(events.has("onProgress"));
        assertEquals(VdoPlayer.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void missingUrlEndsInLoadErrorWithTheHttpCode() {
        load("/media/no-such-video/manifest.mpd");
        waitUntil(() -> events.error != null);
        assertTrue(events.has("onLoadError"));
        // 404 on a URL that is not an HLS playlist
        assertEquals(5112, events.error.errorCode);
    }

    @Test
    public void usbDebuggingStopsPlaybackUnlessTheParamsAllowIt() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ADB_ENABLED, 1);
        player.load(new VdoInitParams.Builder()
                .configureMediaSource(server.base + "/media/stub-clear-1/dash/manifest.mpd")
                .setAllowAdbDebugging(false)
                .build());
        waitUntil(() -> events.error != null);
        assertEquals(1202, events.error.errorCode);
        assertFalse(events.has("onLoaded"));
    }
}
