/*
 * Static helpers that describe the device and app for the upload workers, turning missing values
 * into marker strings such as "NULLSTR" so that report fields carry a marker instead of null.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

abstract class DeviceInfo {
    /**
     * Computed once at class load; a null Build value becomes "NULLSTR" and an empty one becomes
     * "EMPTYSTR".
     */
    public static final String MANUFACTURER = sanitize(Build.MANUFACTURER);
    public static final String BRAND = sanitize(Build.BRAND);
    public static final String MODEL = sanitize(Build.MODEL);
    public static final String DEVICE = sanitize(Build.DEVICE);
    public static final String PRODUCT = sanitize(Build.PRODUCT);

    static String getPrimaryAbi() {
        String abi = null;
        try {
            // If the device lists no ABI, the index exception is swallowed and abi stays null,
            // which truncate turns into "NULLSTR".
            abi = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {}
        return truncate(abi, 20);
    }

    static String getSecondaryAbi() {
        String abi = null;
        try {
            // The same applies to the second entry, so a device that lists only one ABI reports
            // "NULLSTR".
            abi = Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {}
        return truncate(abi, 20);
    }

    static boolean isDebuggable(Context context) {
        // A null context gives false here and also in isReleaseBuild, so both flags can be false
        // at the same time.
        if (context == null) return false;
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    private static boolean isTelevision(Context context) {
        // Needs a non-null context, unlike isDebuggable.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isReleaseBuild(Context context) {
        if (context == null) return false;
        return !isDebuggable(context);
    }

    static String getDeviceType(Context context) {
        return isTelevision(context) ? "television" : "mobile";
    }

    @SuppressWarnings("deprecation")
    static String getInstallerName(Context context) {
        try {
            String pkgName = context.getPackageName();
            // When no installer is recorded the result is "NULLSTR"; when any exception is thrown
            // it is "NA".
            return sanitize(context.getPackageManager().getInstallerPackageName(pkgName));
        } catch (Exception ignored) {}
        return "NA";
    }

    private static String sanitize(String str) {
        return str == null ? "NULLSTR" : str.isEmpty() ? "EMPTYSTR" : str;
    }

    // keeps at most the first limit characters
    private static String truncate(String str, int limit) {
        // With a limit of 20, "arm64-v8a" is kept whole and a 25-character value is cut to its
        // first 20; a zero or negative limit returns "INVALIDINDEX".
        return str == null ? "NULLSTR" : limit <= 0 ? "INVALIDINDEX" : str.substring(0, Math.min(str.length(), limit));
    }
}
