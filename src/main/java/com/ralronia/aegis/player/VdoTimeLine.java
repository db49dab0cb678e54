package com.ralronia.aegis.player;

/** The timeline of what a {@link VdoPlayer} plays. */
public interface VdoTimeLine {
    /**
     * A shared timeline with nothing in it, usable in place of null.
     */
    VdoTimeLine EMPTY = new VdoTimeLine() {};
}
