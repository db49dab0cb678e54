package com.ralronia.aegis.core.playback;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.testing.HostScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: offline playback by media id; an unknown download ends in the code LoadSpecPreparer maps. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    @Rule
    public final HostScreen screen = new HostScreen();

    @Test
    public void anUnknownOfflineMediaIdEndsInLoadErrorWithNoNetwork() {
        // Port 1 on loopback has no listener, so any request the load makes fails at once and the
        // error must come from local state alone.
        System.setProperty("aegis.server", "http://127.0.0.1:1"); // no network
        screen.player.load(VdoInitParams.createParamsForOffline("never-saved"));
        // The error is set asynchronously, so this waits for it before asserting.
        waitUntil(() -> screen.events.error != null);
        assertTrue(screen.events.has("onLoadError"));
        // no download tracked and no metadata stored for the media id
        assertEquals(4102, screen.events.error.errorCode);
    }
}
