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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: offline playback by media id; an unknown download ends in the code LoadSpecPreparer maps. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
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
        System.setProperty("aegis.server", server.base);
        host.pause().stop().destroy();
    }

    @Test
    public void anUnknownOfflineMediaIdEndsInLoadErrorWithNoNetwork() {
        System.setProperty("aegis.server", "http://127.0.0.1:1"); // no network
        player.load(VdoInitParams.createParamsForOffline("never-saved"));
        waitUntil(() -> events.error != null);
        assertTrue(events.has("onLoadError"));
        // no download tracked and no metadata stored for the media id
        assertEquals(4102, events.error.errorCode);
    }
}
