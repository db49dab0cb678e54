package com.ralronia.aegis.core.watermark;

/**
 * One text overlay drawn over the video: its text, colour, alpha, size, how often it moves
 * (interval, ms), how many intervals it skips, and its x / y position ("" when unset).
 */
public class SubtitleEntry {

    public final String text;
    public final int color;
    public final double alpha;
    public final int size;
    public final int interval;
    public final int skip;
    public final String x;
    public final String y;

    /**
     * Every field is final and set only here. x and y stay text so that an unset position is told
     * apart from zero.
     */
    public SubtitleEntry(String text, int color, double alpha, int size, int interval, int skip, String x, String y) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.size = size;
        this.interval = interval;
        this.skip = skip;
        this.x = x;
        this.y = y;
    }
}
