/*
 * Registers a ContentObserver on the ADB_ENABLED setting URI with callbacks on the main looper,
 * and on each change re-reads the setting through AdbChecker; the listener hears only changes that
 * leave debugging on, never a switch off. start replaces any earlier observer and stop unregisters
 * it, so both may be called repeatedly.
 */
package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Watches the adb setting and tells its listener when USB debugging is turned on. */
public final class AdbMonitor {

    public interface AdbListener {
        void onAdbEnabled();
    }

    private final Context context;
    /**
     * Null before start and after stop.
     */
    private ContentObserver observer;

    public AdbMonitor(Context context) {
        this.context = context;
    }

    public void start(AdbListener listener) {
        // Dropping the previous observer first keeps at most one registered, so a second start
        // never doubles callbacks.
        stop();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                if (AdbChecker.isAdbEnabled(context)) {
                    listener.onAdbEnabled();
                }
            }
        };
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
    }

    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
