package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/** A view that hosts a {@link VdoPlayer}. */
public interface PlayerHost {

    /** Builds the player; the result goes to the listener. */
    void initialize(InitializationListener listener);

    /**
     * One listener may be told of success, then of de-initialization, then of success again as the
     * player is released and rebuilt.
     */
    interface InitializationListener {
        /**
         * @param wasRestored the player took up what was already playing
         */
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription error);

        /** The player was released; initialize again to use it. */
        void onDeInitializationSuccess();
    }
}
