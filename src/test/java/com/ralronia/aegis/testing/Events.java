/*
 * Records a player's callbacks as names in a thread-safe list and keeps the last error and speed
 * in volatile fields, so the test thread can read what player threads wrote. The static waitUntil
 * advances Robolectric's main looper in small steps until a condition holds, which is how every
 * test here waits for asynchronous player work.
 */
package com.ralronia.aegis.testing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records a player's events by name, and waits for the player on Robolectric's main looper. */
public class Events implements VdoPlayer.PlaybackEventListener {
    /**
     * A copy-on-write list lets callbacks append while the test thread reads it with has.
     */
    public final List<String> names = new CopyOnWriteArrayList<>();
    public volatile ErrorDescription error;
    public volatile float speed;

    public boolean has(String name) {
        return names.contains(name);
    }

    /** Runs the main looper in 10 ms steps until the condition holds (at most 60 s of fake time). */
    public static void waitUntil(BooleanSupplier condition) {
        // 6000 steps of 10 ms give 60 s of looper time. The condition is tested before each step,
        // so an already true condition returns at once.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // idleFor only moves the main looper's clock; the 1 ms real sleep lets background
                // threads such as loaders and servers make progress.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition met on the final step still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override public void onLoading(VdoInitParams p) { names.add("onLoading"); }
    @Override public void onLoaded(VdoInitParams p) { names.add("onLoaded"); }
    /**
     * Load and playback errors both go to error; the recorded name tells which one it was.
     */
    @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { error = e; names.add("onLoadError"); }
    @Override public void onError(VdoInitParams p, ErrorDescription e) { error = e; names.add("onError"); }
    @Override public void onProgress(long position) { names.add("onProgress"); }
    @Override public void onSeekTo(long offset) { names.add("onSeekTo"); }
    @Override public void onMediaEnded(VdoInitParams p) { names.add("onMediaEnded"); }
    /**
     * State changes are recorded as "state" plus the number, e.g. "state3" for state 3.
     */
    @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { names.add("state" + state); }
    /**
     * Buffer updates are too frequent to be useful, so none are recorded.
     */
    @Override public void onBufferUpdate(long buffered) { }
    @Override public void onMetaDataLoaded(PlayerOption option) { names.add("onMetaDataLoaded"); }
    @Override public void onTimelineChanged(VdoTimeLine timeline, int reason) { names.add("onTimelineChanged"); }
    @Override public void onTracksChanged(Track[] available, Track[] selected) { names.add("onTracksChanged"); }
    @Override public void onPlaybackSpeedChanged(float speed) { this.speed = speed; names.add("onPlaybackSpeedChanged"); }
}
