/*
 * Mounts the bridge's two player view components in a bare AppCompat activity through RnHost, the
 * way React Native's UI manager would. The views are then driven with view-manager commands, by
 * numeric id and by name, while module queries are read back through callbacks. Each test gets a
 * fresh stub server, activity and RnHost, and embedInfo() fetches new credentials for every mount.
 * Events sent to JS are checked with host.sent, which matches the recorded "name data" lines by
 * event name.
 */
package com.ralronia.rnbridge;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs: the VdoPlayerView and VdoPlayerUIView components of the bridge package in an RN app's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class ReactPlayerViewsTest {

    /** The React Native app's Activity. */
    public static class RnActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme set before super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // A plain FrameLayout serves as the content; RnHost.mount adds the player view under
            // android.R.id.content.
            setContentView(new FrameLayout(this));
        }
    }

    private StubServer stub;
    private ActivityController<RnActivity> screen;
    private RnHost host;

    @Before
    public void open() throws Exception {
        TestDecoders.install();
        // A new stub per test also resets aegis.server to its port.
        stub = StubServer.start();
        screen = Robolectric.buildActivity(RnActivity.class).setup();
        host = new RnHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Tears down the activity and its players first, then stops the stub and clears
        // aegis.server.
        screen.pause().stop().destroy();
        stub.close();
    }

    private JavaOnlyMap embedInfo() throws Exception {
        JSONObject credentials = stub.credentials("stub-clear-1");
        return JavaOnlyMap.of("otp", credentials.getString("otp"), "playbackInfo", credentials.getString("playbackInfo"));
    }

    /** What a JS call's callback got. */
    private static Object answer(java.util.function.Consumer<com.facebook.react.bridge.Callback> call) {
        // The callback may run on another thread, so the result is published through an
        // AtomicReference that waitUntil polls.
        AtomicReference<Object[]> got = new AtomicReference<>();
        // got::set serves as the Callback, so the whole varargs array the module passes is stored.
        call.accept(got::set);
        waitUntil(() -> got.get() != null);
        // Returns only the first argument; a callback invoked with null there yields null, which
        // the caption and post-drop checks rely on.
        return got.get()[0];
    }

    @Test
    public void playerViewPlaysEmbedInfoAnswersCommandsAndQueries() throws Exception {
        // autoPlay false keeps the player paused after loading, which the first assertion checks.
        ReactVdoPlayerView view = host.mount("VdoPlayerView", screen.get(), JavaOnlyMap.of("embedInfo", embedInfo(), "autoPlay", false));
        // Waits for both the onLoaded event to JS and the ready state, because the event may
        // arrive before buffering finishes.
        waitUntil(() -> host.sent("onLoaded") && view.getPlayer().getPlaybackState() == VdoPlayer.STATE_READY);
        VdoPlayer player = view.getPlayer();
        assertFalse(player.getPlayWhenReady());
        ViewManager<ReactVdoPlayerView, ?> manager = host.viewManagers.get("VdoPlayerView");

        // commands by the numeric ids the manager exports, and by name
        manager.receiveCommand(view, manager.getCommandsMap().get("seek"), JavaOnlyArray.of(2));
        waitUntil(() -> player.getCurrentTime() == 2000);
        // The same command goes through the string form of receiveCommand.
        manager.receiveCommand(view, "playbackSpeed", JavaOnlyArray.of(1.5));
        waitUntil(() -> host.sent("onPlaybackSpeedChanged"));
        manager.receiveCommand(view, "play", null);
        assertTrue(player.getPlayWhenReady());
        manager.receiveCommand(view, "pause", null);
        assertFalse(player.getPlayWhenReady());

        // the stand-in's hosted stream is DASH with one video quality, English and French captions
        TrackSelectionModule tracks = host.module("TrackSelection");
        assertEquals(1, ((ReadableArray) answer(tracks::getVideoQualities)).size());
        // The stream's duration is answered as 3000, compared with a tolerance of 1.
        assertEquals(3000.0, (Double) answer(tracks::getDuration), 1);
        assertEquals(JavaOnlyArray.of("en", "fr"), answer(tracks::getCaptionLanguages));
        manager.receiveCommand(view, manager.getCommandsMap().get("setCaptionLanguage"), JavaOnlyArray.of("fr"));
        // Caption selection applies asynchronously, so the query is polled until it reports the
        // new language.
        waitUntil(() -> "fr".equals(answer(tracks::getSelectedCaptionLanguage)));
        manager.receiveCommand(view, "disableCaptions", null);
        waitUntil(() -> answer(tracks::getSelectedCaptionLanguage) == null);
        VdoPlayerModule vdoPlayer = host.module("VdoPlayer");
        // While a view is mounted, the playback properties map includes the total played time.
        assertTrue(((ReadableMap) answer(vdoPlayer::getPlaybackPropertiesV2)).hasKey(VdoPlayer.TOTAL_PLAYED));

        manager.onDropViewInstance(view);
        // After the view is dropped, the module has no player, and its callback gets null.
        assertEquals(null, answer(vdoPlayer::getPlaybackPropertiesV2));
    }

    @Test
    public void playerUIViewEntersAndLeavesFullscreenAndPausesWhileBlurred() throws Exception {
        // No autoPlay prop is passed, and the later assertion expects playWhenReady to be true, so
        // this component starts playing by default.
        ReactVdoPlayerUIView view = host.mount("VdoPlayerUIView", screen.get(), JavaOnlyMap.of("embedInfo", embedInfo()));
        waitUntil(() -> host.sent("onLoaded") && view.getPlayer().getPlaybackState() == VdoPlayer.STATE_READY);
        ViewManager<ReactVdoPlayerUIView, ?> manager = host.viewManagers.get("VdoPlayerUIView");

        manager.receiveCommand(view, "enterFullscreen", null);
        // The commands act synchronously: the event is recorded and the orientation changes before
        // the command returns.
        assertTrue(host.sent("onEnterFullscreen"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.get().getRequestedOrientation());
        manager.receiveCommand(view, "exitFullscreen", null);
        assertTrue(host.sent("onExitFullscreen"));
        // Leaving fullscreen sets the orientation back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.get().getRequestedOrientation());

        assertTrue(view.getPlayer().getPlayWhenReady());
        // Blurring the screen pauses playback, and focusing resumes it; both take effect before
        // the command returns.
        manager.receiveCommand(view, "setScreenBlurred", null);
        assertFalse(view.getPlayer().getPlayWhenReady());
        manager.receiveCommand(view, "setScreenFocused", null);
        assertTrue(view.getPlayer().getPlayWhenReady());
    }
}
