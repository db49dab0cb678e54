package com.ralronia.aegis.core.playback;

import androidx.media3.common.Timeline;

import com.ralronia.aegis.player.VdoTimeLine;

/** A media3 {@link Timeline} as a {@link VdoTimeLine}. */
final class ExoTimeline implements VdoTimeLine {
    /**
     * Package-visible, so code in this package reads the wrapped timeline directly.
     */
    final Timeline timeline;

    ExoTimeline(Timeline timeline) {
        this.timeline = timeline;
    }
}
