/*
 * Calls the bridge's native modules as JS would, through an RnHost built from
 * RalroniaRnBridgePackage. Each test opens its own StubServer in a try-with-resources block, so
 * aegis.server points at it only for that block. One test checks that startVideoScreen launches
 * VdoPlayerActivity hosting the player fragment, and that the screen then requests metadata and
 * the DASH manifest. The other stores playback settings through VdoPlayerSettings, then fills and
 * clears the pre-cache through VdoPreCacheManager.
 */
package com.ralronia.rnbridge;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.playback.PlaybackSettings;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs: RalroniaRnBridge, VdoPlayerSettings and VdoPreCacheManager of the bridge package, as JS calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class BridgeModulesTest {

    @Test
    public void startVideoScreenOpensThePlayerScreenThatLoadsTheVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the test decoder before the player screen is created.
        TestDecoders.install();
        try (StubServer stub = StubServer.start()) {
            JSONObject credentials = stub.credentials("stub-clear-2");
            String otp = credentials.getString("otp");
            RalroniaRnBridgeModule bridge = new RnHost(app).module("RalroniaRnBridge");
            bridge.startVideoScreen(JavaOnlyMap.of("otp", otp,
                    "playbackInfo", credentials.getString("playbackInfo")), true);

            // Robolectric records the launched activity instead of starting it, so the test builds
            // the activity from the recorded intent.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(VdoPlayerActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<VdoPlayerActivity> screen = Robolectric.buildActivity(VdoPlayerActivity.class, started).setup();
            assertTrue(screen.get().getSupportFragmentManager()
                    .findFragmentById(R.id.online_vdo_player_fragment) instanceof VdoPlayerUIFragment);
            // The player activity keeps the screen on while it is open.
            assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            // the screen loads the video: its metadata is asked for with the video's OTP, then its stream
            waitUntil(() -> stub.hasReceived("otp=" + otp) && stub.hasReceived("/stub-clear-2/dash/manifest.mpd"));
            // Destroys the activity before the try block closes the stub and clears aegis.server.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void settingsAreStoredAndPreCacheFillsAndClearsTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RnHost host = new RnHost(RuntimeEnvironment.getApplication());
        VdoPlayerSettingsModule settings = host.module("VdoPlayerSettings");
        // The JS-side values are mapped to stored preferences: the camel-case mode name becomes
        // CONTINUE_PLAYBACK_ON_BACK_PRESS, and the buffer goal is stored as an int.
        settings.applySettings(JavaOnlyMap.of("vdoPlaybackModeAndroid", "continuePlaybackOnBackPress", "bufferingGoalMs", 60000));
        assertEquals("CONTINUE_PLAYBACK_ON_BACK_PRESS", PlaybackSettings.getVdoRequestedPlaybackMode(context));
        assertEquals(60000, context.getSharedPreferences(PlaybackSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .getInt("BUFFERING_GOAL_MS", 0));

        // the host app's part (unless an earlier test of this JVM did it)
        if (!WorkManager.isInitialized()) {
            // WorkManager can be initialized only once per process; Runnable::run as the executor
            // runs work on the calling thread.
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
        try (StubServer stub = StubServer.start()) {
            VdoPreCacheManagerModule preCache = host.module("VdoPreCacheManager");
            // Asks for one video to be pre-cached, so exactly one cache entry is expected.
            preCache.cacheVideo(JavaOnlyMap.of("mediaId", "stub-clear-1", "cacheSize", 1));
            CacheStore store = CacheStore.getInstance(context);
            waitUntil(() -> store.getEntryCount() == 1);
            preCache.clearCache();
            // Checked without waiting, so clearCache must have emptied the store by the time it
            // returns.
            assertEquals(0, store.getEntryCount());
        }
    }
}
