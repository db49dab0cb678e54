/*
 * Holds one crash_log row in immutable fields that the constructor sets once and the getters
 * return unchanged; nothing is parsed or checked, so a null argument comes back as null and the
 * crash time stays the stored text rather than becoming a date value.
 */
package com.ralronia.aegis.core.model;

/**
 * One crash_log row. The crash time is the stored UTC timestamp text.
 */
public final class CrashRecord {

    private final String stackTrace;
    private final String crashData;
    private final String crashTime;
    private final String sdkVersion;
    private final boolean handled;

    public CrashRecord(String stackTrace, String crashData, String crashTime, String sdkVersion,
                       boolean handled) {
        this.stackTrace = stackTrace;
        this.crashData = crashData;
        this.crashTime = crashTime;
        this.sdkVersion = sdkVersion;
        this.handled = handled;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getCrashData() {
        return crashData;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public boolean isHandled() {
        return handled;
    }
}
