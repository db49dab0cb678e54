/*
 * Drives a full player through the HostScreen rule, which supplies the player, its recorded events
 * and a local server that hands out credentials and records requests. The success tests load by
 * OTP or token, some with a forced tech, and check metadata, chapters, caption tracks and which
 * server paths were fetched. The failure tests check the error code that reaches onLoadError in
 * these cases: a wrong OTP, an unknown video, a 503, an unparsable reply, no listener and a
 * failing DRM session. Some tests redirect the server base through the aegis.server system
 * property.
 */
package com.ralronia.aegis.core.playback;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.testing.HostScreen;
import com.ralronia.aegis.testing.ShadowWidevineCdm;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs: a host screen plays a hosted video by OTP or token; errors end in onLoadError. */
@RunWith(RobolectricTestRunner.class)
public class HostedPlaybackTest {
    @Rule
    public final HostScreen screen = new HostScreen();

    private void play(VdoInitParams params) {
        screen.player.load(params);
        // Waiting stops on the first error or once onLoaded has fired and the player is ready.
        // Callers assert that error is null to tell the two outcomes apart.
        waitUntil(() -> screen.events.error != null || (screen.events.has("onLoaded") && screen.player.getPlaybackState() == VdoPlayer.STATE_READY));
    }

    private long captionTracks() {
        // Counts only the tracks of caption type among all available tracks.
        return Arrays.stream(screen.player.getAvailableTracks()).filter(t -> t.type == Track.TYPE_CAPTIONS).count();
    }

    @Test
    @Config(shadows = ShadowWidevineCdm.class) // the platform's DASH names a Widevine licence server
    public void playsByOtpOnDashWithCaptionsChaptersAndOptions() throws Exception {
        JSONObject c = screen.server.credentials("stub-clear-1");
        play(VdoInitParams.createParamsWithOtp(c.getString("otp"), c.getString("playbackInfo")));
        assertNull(screen.events.error);
        assertTrue(screen.events.has("onMetaDataLoaded"));
        assertTrue(screen.player.getPlayerOptions().getTitle().startsWith("Stand-in clip 1"));
        assertEquals(3, screen.player.getPlayerOptions().getChapters().size());
        assertEquals(2, captionTracks());
        assertTrue(screen.server.hasReceived("/api/meta/"));
        assertTrue(screen.server.hasReceived("/dash/manifest.mpd"));
        // The DASH path was taken without fetching any HLS resource.
        assertFalse(screen.server.hasReceived("/hls/"));
    }

    @Test
    public void playsByOtpOverHlseWithItsEndpoint() throws Exception {
        JSONObject c = screen.server.credentials("stub-clear-2");
        play(new VdoInitParams.Builder().setOtp(c.getString("otp")).setPlaybackInfo(c.getString("playbackInfo"))
                .setTechOverride(new String[] {"hlse"}).build());
        assertNull(screen.events.error);
        assertTrue(screen.server.hasReceived("\"/a/"));
        assertEquals(1, captionTracks());
        // the cookies that the endpoint set go with the stream requests to its host
        String cookies = CookieHandler.getDefault().get(URI.create(screen.server.base + "/media/stub-clear-2/hls/seg-0.ts"),
                Map.of()).toString();
        assertTrue(cookies, cookies.contains("stub_hls_video=stub-clear-2"));
    }

    @Test
    public void playsByTokenOverH6() throws Exception {
        JSONObject c = screen.server.credentials("stub-clear-2");
        // Token playback passes the video id directly instead of a playbackInfo string.
        play(new VdoInitParams.Builder().setToken(c.getString("token")).setVideoId("stub-clear-2")
                .setTechOverride(new String[] {"h6"}).build());
        assertNull(screen.events.error);
        assertEquals(2, screen.player.getPlayerOptions().getChapters().size());
    }

    private ErrorDescription loadError(VdoInitParams params) {
        // Clearing the last error is needed; otherwise waitUntil would return at once on the error
        // left by the previous load.
        screen.events.error = null;
        screen.player.load(params);
        waitUntil(() -> screen.events.error != null);
        return screen.events.error;
    }

    @Test
    public void metadataFailuresEndInLoadErrorWithTheirCodes() throws Exception {
        JSONObject c = screen.server.credentials("stub-clear-1");
        // wrong OTP: the server's code and message win
        ErrorDescription e = loadError(VdoInitParams.createParamsWithOtp("not-an-otp", c.getString("playbackInfo")));
        assertEquals(4011, e.errorCode);
        assertEquals("invalid token or otp", e.errorMsg);
        assertTrue(screen.events.has("onLoadError"));
        // unknown video
        String unknown = VdoUtils.encodeVideoId("no-such-video");
        assertEquals(5135, loadError(VdoInitParams.createParamsWithOtp(c.getString("otp"), unknown)).errorCode);
        // retry asks again
        screen.events.error = null;
        // retry requests the same failing video again and ends in the same code.
        screen.player.retry();
        waitUntil(() -> screen.events.error != null);
        assertEquals(5135, screen.events.error.errorCode);
        // a server error, then no network, for a video with no cached metadata

        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 503 with no body.
        failing.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        failing.start();
        try {
            // Points the player's server base at the failing server for the next two loads.
            System.setProperty("aegis.server", "http://127.0.0.1:" + failing.getAddress().getPort());
            e = loadError(VdoInitParams.createParamsWithOtp("otp-a", unknown));
            assertEquals(5123, e.errorCode);
            // The message comes from ErrorMessages for the code, since the server sends no body.
            assertEquals(ErrorMessages.messageFor(5123), e.errorMsg);
            // a reply that is no metadata
            failing.removeContext("/");
            // "{]" is two bytes of invalid JSON, sent with status 200.
            failing.createContext("/", ex -> { ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("{]".getBytes()); ex.close(); });
            assertEquals(3102, loadError(VdoInitParams.createParamsWithOtp("otp-c", unknown)).errorCode);
        } finally {
            failing.stop(0);
        }
        // nothing listens there now: no network
        e = loadError(VdoInitParams.createParamsWithOtp("otp-b", unknown));
        assertEquals(5124, e.errorCode);
    }

    @Test
    public void widevineLicenceRefusalEndsInTheDrmError() throws Exception {
        JSONObject c = screen.server.credentials("stub-drm-1");
        play(VdoInitParams.createParamsWithOtp(c.getString("otp"), c.getString("playbackInfo")));
        // Robolectric's MediaDrm opens no Widevine session, so the DRM session fails before any
        // licence request and DashPlayer maps the bare DrmSessionException.
        assertEquals(1250, screen.events.error.errorCode);
        assertTrue(screen.events.has("onLoadError"));
    }
}
