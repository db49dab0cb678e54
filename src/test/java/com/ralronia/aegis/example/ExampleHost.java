/*
 * Runs the SDK's player screen inside a minimal host activity under Robolectric and plays one
 * video to its end. run() picks the source from system properties, starts the stub server unless a
 * direct URL is given, and puts the choice into the activity's intent. PlayerActivity adds
 * VdoPlayerUIFragment and initializes it once. It then loads the player from the intent and prints
 * each playback event. The ended flag set on end or error stops run()'s looper-driving loop, after
 * which the window is drawn to a PNG.
 */
package com.ralronia.aegis.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SDK's example host app: one screen with the SDK's player screen (VdoPlayerUIFragment with
 * its controls), playing what its intent names (an "otp" and "playbackInfo", an offline "mediaId",
 * or a direct URL in "url") and printing the player's events.
 *
 * <pre>mvn -B -o test -Dtest=ExampleHost [-Dexample.video=ID | -Dexample.mediaId=ID | -Dexample.url=URL]</pre>
 * runs it under Robolectric: without example.url it starts the platform stand-in and plays a video
 * of it by OTP (stub-clear-1 unless example.video names another) or a download by media id; it
 * plays to the end and saves the screen to target/example-host.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /** The host app's player screen. */
    public static class PlayerActivity extends AppCompatActivity
            implements PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener {
        /**
         * ended is set by media end, load error and playback error alike, and run() polls it.
         * initialized keeps a later onStart from initializing the fragment a second time.
         */
        boolean ended, initialized;
        VdoPlayerUIFragment playerScreen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is applied before super.onCreate, because AppCompatActivity
            // needs an AppCompat theme when it sets up its views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            FrameLayout playerFrame = new FrameLayout(this);
            // The frame needs an id because the fragment transaction below places the player
            // screen into its container by id.
            playerFrame.setId(View.generateViewId());
            root.addView(playerFrame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView caption = new TextView(this);
            caption.setText("Aegis example: " + getIntent().getExtras());
            root.addView(caption);
            setContentView(root);
            playerScreen = new VdoPlayerUIFragment();
            // commitNow attaches the fragment synchronously, so it is in place before onStart
            // initializes it.
            getSupportFragmentManager().beginTransaction().add(playerFrame.getId(), playerScreen).commitNow();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // the player screen has its view from now on
            if (!initialized) {
                initialized = true;
                playerScreen.setAspectRatio(16f / 9);
                // The result arrives through this activity's InitializationListener methods below.
                playerScreen.initialize(this);
            }
        }

        @Override
        public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
            print("onInitializationSuccess", wasRestored);
            // The listener is registered before load, so the events of this first load are printed
            // too.
            player.addPlaybackEventListener(this);
            Intent in = getIntent();
            // Extras are checked in this order. An "otp" extra wins, with "playbackInfo" read
            // beside it. Otherwise "mediaId" gives offline parameters. Otherwise the "url" extra
            // is used as a direct media source.
            player.load(in.hasExtra("otp")
                    ? VdoInitParams.createParamsWithOtp(in.getStringExtra("otp"), in.getStringExtra("playbackInfo"))
                    : in.hasExtra("mediaId") ? VdoInitParams.createParamsForOffline(in.getStringExtra("mediaId"))
                    : new VdoInitParams.Builder().configureMediaSource(in.getStringExtra("url")).build());
        }

        @Override
        public void onInitializationFailure(PlayerHost playerHost, ErrorDescription error) {
            print("onInitializationFailure", error);
        }

        @Override
        public void onDeInitializationSuccess() {
            print("onDeInitializationSuccess");
        }

        @Override public void onLoading(VdoInitParams params) { print("onLoading", params.mediaUrl); }
        @Override public void onLoaded(VdoInitParams params) { print("onLoaded"); }
        @Override public void onLoadError(VdoInitParams params, ErrorDescription error) { print("onLoadError", error); ended = true; }
        @Override public void onError(VdoInitParams params, ErrorDescription error) { print("onError", error); ended = true; }
        @Override public void onProgress(long position) { print("onProgress", position); }
        @Override public void onSeekTo(long offset) { print("onSeekTo", offset); }
        @Override public void onMediaEnded(VdoInitParams params) { print("onMediaEnded"); ended = true; }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { print("onPlayerStateChanged", playWhenReady, state); }
        @Override public void onBufferUpdate(long buffered) { print("onBufferUpdate", buffered); }
        @Override public void onMetaDataLoaded(PlayerOption option) { print("onMetaDataLoaded", option.getMediaId()); }
        @Override public void onTimelineChanged(VdoTimeLine timeline, int reason) { print("onTimelineChanged", reason); }
        @Override public void onTracksChanged(Track[] available, Track[] selected) { print("onTracksChanged", Arrays.toString(available)); }
        @Override public void onPlaybackSpeedChanged(float speed) { print("onPlaybackSpeedChanged", speed); }

        /**
         * Prints one line per event with its arguments, for example "[example] onProgress [1500]".
         */
        private static void print(String event, Object... values) {
            System.out.println("[example] " + event + " " + Arrays.toString(values));
        }
    }

    @Test
    public void run() throws Exception {
        // a device's video decoder, which Robolectric does not have
        TestDecoders.install();
        // A set example.url takes precedence over example.mediaId. The stub server starts whenever
        // no URL is given, so it also runs when a media id is played.
        String url = System.getProperty("example.url");
        String mediaId = System.getProperty("example.mediaId");
        StubServer stub = url == null ? StubServer.start() : null;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
            if (url != null) {
                intent.putExtra("url", url);
            } else if (mediaId != null) {
                intent.putExtra("mediaId", mediaId);
            } else {
                // Without either property, the OTP and playbackInfo come from the stub server's
                // credentials for the video named by example.video, which defaults to
                // stub-clear-1.
                JSONObject c = stub.credentials(System.getProperty("example.video", "stub-clear-1"));
                intent.putExtra("otp", c.getString("otp")).putExtra("playbackInfo", c.getString("playbackInfo"));
            }
            // setup() takes the activity through create, start and resume, so player
            // initialization has begun before the loop starts.
            PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
            // At most 12,000 steps of 10 ms of main-looper time, about 120 seconds in all, and
            // fewer once ended is set. Thread.sleep(1) gives the player's other threads real time
            // between steps.
            for (int i = 0; i < 12_000 && !activity.ended; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(1);
            }
            // The decor view spans the whole window, caption included, and setup() has already
            // laid it out.
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/example-host.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[example] screen saved to target/example-host.png");
            // The screenshot is written before this check, so it exists even when the loop ran out
            // without an end.
            if (!activity.ended) throw new AssertionError("the video did not end");
        } finally {
            // The stub server is closed whether the run passed or failed, and only if this run
            // started it.
            if (stub != null) stub.close();
        }
    }
}
