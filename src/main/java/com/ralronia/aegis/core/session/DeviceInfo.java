/*
 * Static helpers that gather device, build and app facts for the session payload that
 * AnalyticsSession assembles. String values pass through orPlaceholder or truncate, so a null or
 * empty value is sent as a marker string instead of being dropped. Several lookups catch their own
 * exceptions and fall back to -1, NA, an empty object or a marker.
 */
package com.ralronia.aegis.core.session;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaDrm;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.common.C;

import java.util.List;

import org.json.JSONObject;

abstract class DeviceInfo {
    /**
     * Read once at class initialisation; a null Build value becomes NULLSTR and an empty one
     * becomes EMPTYSTR.
     */
    public static final String manufacturer = orPlaceholder(Build.MANUFACTURER);
    public static final String brand = orPlaceholder(Build.BRAND);
    public static final String model = orPlaceholder(Build.MODEL);
    public static final String device = orPlaceholder(Build.DEVICE);
    public static final String product = orPlaceholder(Build.PRODUCT);

    static String getSecondaryAbi() {
        String abi = null;
        try {
            // A device that reports only one ABI has no index 1. The exception is caught, abi
            // stays null, and truncate returns NULLSTR.
            abi = Build.SUPPORTED_ABIS[1];
        } catch (Exception e) {}
        return truncate(abi, 20);
    }

    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Returns the negation of the debuggable flag, so a debuggable app reports false. A null
     * context also gives false, the same result isDebuggable gives.
     */
    static boolean isSigned(Context context) {
        if (context == null) {
            return false;
        }
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return !debuggable;
    }

    static String getPlatformName() {
        return "ralronia";
    }

    /**
     * getRealSize reports the full display size rather than the app window. If any step throws,
     * the result is an empty object with no screen key.
     */
    static JSONObject getScreenInfo(Context context) {
        JSONObject screenInfo = new JSONObject();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point screenRes = new Point();
            display.getRealSize(screenRes);
            JSONObject screen = new JSONObject();
            screen.put("height", screenRes.y)
                    .put("width", screenRes.x);
            screenInfo.put("screen", screen);
        } catch (Exception e) {}
        return screenInfo;
    }

    static String getPrimaryAbi() {
        String abi = null;
        try {
            abi = Build.SUPPORTED_ABIS[0];
        } catch (Exception e) {}
        return truncate(abi, 20);
    }

    /**
     * Only two types are reported; any UI mode other than television counts as mobile.
     */
    static String getDeviceType(Context context) {
        if (isTelevision(context)) {
            return "television";
        }
        return "mobile";
    }

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String orPlaceholder(String str) {
        if (str == null){
            return "NULLSTR";
        }
        if(str.isEmpty()){
            return "EMPTYSTR";
        }
        return str;
    }

    /**
     * Any exception from the package lookup yields NA, while a null installer name yields NULLSTR,
     * so the two cases stay distinguishable.
     */
    static String getInstallerPackage(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            return orPlaceholder(packageManager.getInstallerPackageName(packageName));
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Cuts to at most maxLength characters. For example, a 25-char ABI with maxLength=20 keeps the
     * first 20. A null str returns NULLSTR before maxLength is checked.
     */
    private static String truncate(String str, int maxLength) {
        if(str == null) {
            return "NULLSTR";
        }
        // add check for negative index
        if(maxLength <= 0){
            return "INVALIDINDEX";
        }
        // Math.min keeps the end index within the string; for example, arm64-v8a (9 characters)
        // with maxLength 20 is returned whole.
        return str.substring(0, Math.min(str.length(), maxLength));
    }

    /**
     * @return approximate time of last boot (epoch seconds)
     */
    public static long getLastBootTime() {
        // Wall clock minus time since boot, in seconds; for example, 1,700,000,000,000 ms now and
        // 3,600,000 ms since boot give 1,699,996,400.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    /**
     * Returns -1 below API 29 or on any DRM error. The MediaDrm instance is released before
     * returning.
     */
    public static long getOfflineKeyCount(boolean forceL3) {
        long keyCount = -1;
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            if (forceL3) {
                // The security level is forced before the key query, so the count reflects L3; if
                // the device rejects the property, the exception leaves the result at -1.
                mediaDrm.setPropertyString("securityLevel", "L3");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<byte[]> keySetIds = mediaDrm.getOfflineLicenseKeySetIds();
                keyCount = keySetIds.size();
            }
        } catch (Exception e) {
        } finally {
            if (mediaDrm != null) mediaDrm.release();
        }
        return keyCount;
    }

    public static void logDebug(String TAG, String msg) {
    }

    public static void logError(String TAG, String msg) {
    }

    public static void logInfo(String TAG, String msg) {
    }

    public static void logWarning(String TAG, String msg) {
    }
}
