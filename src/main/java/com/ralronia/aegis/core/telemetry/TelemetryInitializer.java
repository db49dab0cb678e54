package com.ralronia.aegis.core.telemetry;

import android.content.Context;

/**
 * Process-wide preparation of the device attestation that licence requests carry. It is prepared
 * at SDK start-up; a licence refused with 2036 or 2039 resets it and it is prepared again before
 * the retry. Attestation in this build is the stand-in core.drm.TokenBuilder, which needs no
 * preparation, so only the prepared state is kept here.
 */
public final class TelemetryInitializer {

    private static TelemetryInitializer instance;

    /**
     * Guarded by this instance's lock, since initialize and reset are synchronized.
     */
    private boolean initialized;

    private TelemetryInitializer() {
    }

    /**
     * Created once, under the class lock. The context is not stored.
     */
    public static synchronized TelemetryInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new TelemetryInitializer();
        }
        return instance;
    }

    public static void initialize(Context context) {
        getInstance(context).initialize();
    }

    public synchronized void initialize() {
        initialized = true;
    }

    public synchronized void reset() {
        initialized = false;
    }
}
