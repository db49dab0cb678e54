package com.ralronia.aegis.testing;

import android.app.Application;

/**
 * The host app under Robolectric (robolectric.properties names it). Its process gets the package's
 * name, as on a device: Robolectric leaves it unset once the manifest declares an activity, and
 * WorkManager then takes the process for a secondary one and runs no work. Each test's app starts
 * as a new process would: the SDK's singletons that an earlier test left bound to its own
 * Application (its database, metadata cache and folders) are dropped.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The singletons are dropped before anything in this app can reach them.
        DownloadProcess.dropSingletons();
        // Only filled when unset, so a declared process name stays as it is.
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
    }
}
