package com.ralronia.aegis;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;
import androidx.work.WorkManagerInitializer;

import java.util.Collections;
import java.util.List;

/**
 * Runs VdoSdkInit when the host app starts, through androidx.startup's InitializationProvider
 * declared in the SDK's manifest. WorkManager is initialized first, since start-up schedules the
 * usage and crash uploads.
 */
public final class VdoSdkInitializer implements Initializer<Void> {

    @NonNull
    @Override
    public Void create(@NonNull Context context) {
        // androidx.startup calls this once per process, so host apps make no init call of their
        // own.
        VdoSdkInit.init(context);
        return null;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // Listing WorkManagerInitializer makes androidx.startup create WorkManager before create()
        // runs here.
        return Collections.singletonList(WorkManagerInitializer.class);
    }
}
