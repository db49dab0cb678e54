package com.ralronia.aegis.core.session;

import android.util.Pair;

import java.util.HashSet;
import java.util.Set;

/**
 * Splits a video of durationSec seconds into 20 equal segments and counts, per segment, the
 * distinct seconds that were watched.
 */
class ProgressTracker {

    private static final int SEGMENTS = 20;

    private final int durationSec;
    private final int[] covered = new int[SEGMENTS];
    private final Set<Integer> seenSeconds = new HashSet<>();

    ProgressTracker(int durationSec) {
        this.durationSec = durationSec;
    }

    /** Marks the second as watched; returns its segment and that segment's watched seconds. */
    Pair<Integer, Integer> getRange(int second) {
        // Segment is second*20/duration, capped at 19, e.g. second 45 of 600 gives 45*20/600 = 1.
        // The long product avoids int overflow, and a zero duration puts every second in segment
        // 0.
        int segment = durationSec > 0 ? Math.min(SEGMENTS - 1, (int) ((long) second * SEGMENTS / durationSec)) : 0;
        // A second counts only once, however often it is seen.
        if (seenSeconds.add(second)) {
            covered[segment]++;
        }
        return new Pair<>(segment, covered[segment]);
    }

    /** The watched seconds of every segment, in segment order. */
    int[] getCoveredIndices() {
        return covered.clone();
    }
}
