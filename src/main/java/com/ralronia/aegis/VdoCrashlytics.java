package com.ralronia.aegis;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.workers.CrashLogSyncer;

/**
 * Records uncaught crashes into CacheStore's crash_log and has CrashLogSyncer upload them. The
 * handler that was installed before keeps receiving every crash.
 */
public final class VdoCrashlytics {

    private VdoCrashlytics() {
    }

    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the crashing thread. The record is written and the upload queued before the
        // earlier handler is called, because that handler may end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            CacheStore.getInstance(appContext).report(error, thread.getName(), false);
            scheduleUpload(appContext);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        // crashes recorded before this start (the process ended with them) are uploaded now
        scheduleUpload(appContext);
    }

    /** Appended after an upload already queued or running, so a new record is never skipped. */
    private static void scheduleUpload(Context context) {
        // One unique name for every call, so at most one chain of CrashLogSyncer jobs exists at a
        // time.
        WorkManager.getInstance(context).enqueueUniqueWork("CrashLogSyncer",
                ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequest.from(CrashLogSyncer.class));
    }
}
