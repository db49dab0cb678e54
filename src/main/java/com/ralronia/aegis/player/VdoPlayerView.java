package com.ralronia.aegis.player;

/** The player's view. */
public final class VdoPlayerView {

    /**
     * There is no instance. The class only carries the Callback interface.
     */
    private VdoPlayerView() {
    }

    /** Told when the player attached to the view is prepared. */
    public interface Callback {
        void onPrepared();
    }
}
