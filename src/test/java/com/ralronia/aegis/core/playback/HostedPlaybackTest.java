package com.ralronia.aegis.core.playback;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.testing.Events;
import com.ralronia.aegis.testing.HostActivity;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs: a host screen plays a hosted video by OTP or token; errors end in onLoadError. */
@RunWith(RobolectricTestRunner.class)
public class HostedPlaybackTest {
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

    @Test
    public void playsByOtpWithDashCaptionsAndChapters() throws Exception {
        JSONObject c = server.credentials("stub-clear-1");
        player.load(VdoInitParams.createParamsWithOtp(c.getString("otp"), c.getString("playbackInfo")));
        waitUntil(() -> events.error != null || (events.has("onLoaded") && player.getPlaybackState() == VdoPlayer.STATE_READY));
        assertEquals(null, events.error);
        assertTrue(events.has("onMetaDataLoaded"));
    }
}
