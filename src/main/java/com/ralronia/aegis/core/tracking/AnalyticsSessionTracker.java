package com.ralronia.aegis.core.tracking;

/** Carries the encoded client flags that a licence request sends as its "meta" field. */
public class AnalyticsSessionTracker {

    private final String encodedFlags;

    public AnalyticsSessionTracker(String encodedFlags) {
        this.encodedFlags = encodedFlags;
    }

    public String getMeta() {
        // Returned as given, with no decoding; it is null if constructed with null.
        return encodedFlags;
    }
}
