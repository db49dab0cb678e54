package com.ralronia.aegis.core.util;

/** The clock the SDK times its requests with. */
public final class TimeTracker {
    /**
     * One shared instance, created when the class loads; it holds no state.
     */
    private static final TimeTracker instance = new TimeTracker();

    private TimeTracker() {
    }

    public static TimeTracker getInstance() {
        return instance;
    }

    /** Milliseconds since the epoch. */
    public long getNowMillis() {
        return System.currentTimeMillis();
    }
}
