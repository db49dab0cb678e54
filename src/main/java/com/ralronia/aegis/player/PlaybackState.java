/*
 * Immutable snapshot of a player's session, so playback can be rebuilt from it. It holds the init
 * parameters, position in milliseconds, caption override, manually chosen tracks, speed and
 * whether it was playing.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/** What a player was playing, and how, when its state was taken. */
public final class PlaybackState {
    public final VdoInitParams initParams;
    public final long playbackTimeMs;
    public final String captionsOverride;
    /**
     * The array is stored as passed, without a copy.
     */
    public final Track[] nonAdaptiveSelectedTracks;
    public final float playbackSpeed;
    public final boolean wasPlaying;

    public PlaybackState(VdoInitParams initParams, long playbackTimeMs, String captionsOverride,
                         Track[] nonAdaptiveSelectedTracks, float playbackSpeed, boolean wasPlaying) {
        this.initParams = initParams;
        this.playbackTimeMs = playbackTimeMs;
        this.captionsOverride = captionsOverride;
        this.nonAdaptiveSelectedTracks = nonAdaptiveSelectedTracks;
        this.playbackSpeed = playbackSpeed;
        this.wasPlaying = wasPlaying;
    }
}
