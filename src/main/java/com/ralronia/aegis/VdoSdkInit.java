/*
 * Starts the SDK's shared services in order: error language and messages, external display
 * monitoring, session id, telemetry, crash reporting and app info, then queues one usage-sync job.
 * The static flag and synchronized method make later calls return at once.
 */
package com.ralronia.aegis;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.cache.AppInfo;
import com.ralronia.aegis.core.cache.ErrorLanguageStore;
import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.session.SessionIdProvider;
import com.ralronia.aegis.core.telemetry.TelemetryInitializer;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;

public final class VdoSdkInit {
  private static boolean initialized;

  private VdoSdkInit() {}

  public static synchronized void init(Context context) {
    // A null context returns without setting the flag, so a later call with a real context still
    // initializes.
    if (initialized || context == null) return;
    Context ctx = context.getApplicationContext();
    ErrorLanguageStore.INSTANCE.initialize(ctx);
    ErrorMessageProvider.getInstance(context);
    ExternalDisplayMonitor.init(ctx);
    SessionIdProvider.getInstance();
    TelemetryInitializer.initialize(ctx);
    VdoCrashlytics.initialize(ctx);
    AppInfo.Companion.getOrCreate(ctx);
    // With KEEP, a pending or running "ApiUsageDataSyncer" job is left in place rather than queued
    // twice.
    WorkManager.getInstance(ctx).enqueueUniqueWork("ApiUsageDataSyncer", ExistingWorkPolicy.KEEP,
        OneTimeWorkRequest.from(ApiUsageDataSyncer.class));
    // Set last, so if any step throws, the next call runs the whole sequence again.
    initialized = true;
  }
}
