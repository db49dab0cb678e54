/*
 * Reads the global ADB_ENABLED setting; a missing value counts as 0 and only the value 1 means on.
 */
package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.provider.Settings;

/** Tells whether USB debugging (adb) is on. */
public final class AdbChecker {

    private AdbChecker() {
    }

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
