package com.ralronia.aegis;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static monitor that tracks non-default displays and reports them through local broadcasts on
 * "action_play_protocol".
 */
public final class ExternalDisplayMonitor {

    private ExternalDisplayMonitor() {
    }

    /**
     * The attached external displays. Each call to detectExistingDisplays appends entries, so
     * calling init twice duplicates entries.
     */
    private static final JSONArray jsonArrayExternalDisplayInfo = new JSONArray();
    private static Context appContext;
    private static DisplayManager.DisplayListener displayListener;
    private static DisplayManager displayManager;
    private static boolean isExternalDisplayBlockingEnabled = false;
    /**
     * Volatile because the display listener writes it on a different thread from the readers.
     */
    private static volatile boolean isSecureEnvironment;

    /**
     * Composes a JSONObject representing the properties of a Display.
     *
     * @param display the Display object to convert. If null, an empty JSONObject is returned.
     * @return JSONObject containing display properties (displayId, name, state, rotation, etc.)
     */
    public static JSONObject composeDisplayInfo(Display display) {

        JSONObject externalDisplayInfo = new JSONObject();

        if (display != null) {

            try {

                int flags = display.getFlags();

                externalDisplayInfo.put("displayId", display.getDisplayId());
                externalDisplayInfo.put("name", display.getName());
                externalDisplayInfo.put("state", display.getState());
                externalDisplayInfo.put("rotation", display.getRotation());
                // Truncated to int, so a rate such as 59.94 is reported as 59.
                externalDisplayInfo.put("refreshRate", (int) display.getRefreshRate());
                externalDisplayInfo.put("isValid", display.isValid());
                externalDisplayInfo.put("flags", flags);
                // Each flag is split out as its own boolean so receivers don't need to know the
                // bit masks.
                externalDisplayInfo.put("isSecure", (flags & Display.FLAG_SECURE) != 0);
                externalDisplayInfo.put("isPresentation", (flags & Display.FLAG_PRESENTATION) != 0);
                externalDisplayInfo.put("isPrivate", (flags & Display.FLAG_PRIVATE) != 0);

                Display.Mode mode = display.getMode();

                // Width and height are left out when no mode is reported.
                if (mode != null) {
                    externalDisplayInfo.put("width", mode.getPhysicalWidth());
                    externalDisplayInfo.put("height", mode.getPhysicalHeight());
                }

            } catch (JSONException e) {
                // Ignored: whatever was collected so far is returned
            }
        }

        return externalDisplayInfo;
    }

    /**
     * Detects any currently connected displays, excluding the default built-in display.
     * Sets security status accordingly and broadcasts updates.
     */
    private static void detectExistingDisplays() {

        // Without a DisplayManager nothing can be detected; the environment is marked secure.
        if (displayManager == null) {
            // Without a display manager, no listener is registered either, so the state stays
            // secure.
            isSecureEnvironment = true;
            return;
        }

        try {

            Display[] displays = displayManager.getDisplays();

            if (displays == null || displays.length == 0) {
                isSecureEnvironment = true;
                sendBroadcastOnScreenUpdate();
                return;
            }

            boolean externalDisplayFound = false;

            for (Display display : displays) {
                // Skip the default display (ID 0), Android reserved the value 0 for the default
                // built-in display.
                if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    jsonArrayExternalDisplayInfo.put(composeDisplayInfo(display));
                    externalDisplayFound = true;
                }
            }

            // True only when every reported display is the default display, which has ID 0.
            isSecureEnvironment = !externalDisplayFound;

            sendBroadcastOnScreenUpdate();

        } catch (Exception e) {
            isSecureEnvironment = true;
        }
    }

    public static JSONArray getJsonArrayExternalDisplayInfo() {
        return jsonArrayExternalDisplayInfo;
    }

    /**
     * Initializes monitoring for external displays.
     *
     * @param context application context
     */
    public static void init(Context context) {

        // appContext must be set before registerListener, because the listener's broadcasts use
        // it.
        appContext = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        // Existing displays are scanned first, so displays already attached before the listener
        // exists are not missed.
        detectExistingDisplays();
        registerListener();
    }

    /**
     * @return {@code true} if external display blocking is enabled and no external display has
     * been reported, {@code false} otherwise.
     */
    public static boolean isSecureEnvironment() {
        // Both conditions must hold, so with blocking disabled this always returns false, even
        // when no external display is present.
        return isSecureEnvironment && isExternalDisplayBlockingEnabled;
    }

    /**
     * Registers a listener to track display additions/removals (e.g., HDMI cast, mirroring).
     * Updates secure state based on whether non-default external displays are detected.
     */
    private static void registerListener() {
        displayListener = new DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId) {

                // The display can already be gone by the time the callback runs, so null is
                // possible here.
                Display display = displayManager.getDisplay(displayId);

                // Ignore default display and invalid displays
                if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                    return;
                }

                // Cleared here; removing the last external display sets the flag back to true.
                isSecureEnvironment = false;
                jsonArrayExternalDisplayInfo.put(composeDisplayInfo(display));

                Intent intentExternalDisplay = new Intent("action_play_protocol");

                intentExternalDisplay.putExtra(
                        "external_display_events",
                        composeDisplayInfo(display).toString()
                );

                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(intentExternalDisplay);
                sendBroadcastOnScreenUpdate();
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {

                // The removed display is already gone from the DisplayManager, so its entry is
                // found by id.
                for (int i = jsonArrayExternalDisplayInfo.length() - 1; i >= 0; i--) {
                    JSONObject info = jsonArrayExternalDisplayInfo.optJSONObject(i);
                    if (info != null && info.optInt("displayId") == displayId) {
                        jsonArrayExternalDisplayInfo.remove(i);
                    }
                }
                isSecureEnvironment = jsonArrayExternalDisplayInfo.length() == 0;
                sendBroadcastOnScreenUpdate();
            }
        };

        // A null handler means callbacks are delivered on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null);
    }

    private static void sendBroadcastOnScreenUpdate() {

        // Broadcasts only when blocking is enabled and an external display is present, so the
        // extra it sends is always false.
        if (!isExternalDisplayBlockingEnabled || isSecureEnvironment) {
            return;
        }

        Intent intentDisplayManager = new Intent("action_play_protocol");

        intentDisplayManager.putExtra(
                "display_scanner",
                isSecureEnvironment
        );

        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(intentDisplayManager);
    }

    /**
     * Sets whether external display blocking is enabled.
     *
     * @param isEnabled {@code true} to enable blocking, {@code false} to disable blocking
     */
    public static void setExternalDisplayBlockingEnabled(boolean isEnabled) {
        isExternalDisplayBlockingEnabled = isEnabled;
        // Re-broadcasts right away, so enabling blocking while an external display is attached
        // notifies receivers immediately.
        sendBroadcastOnScreenUpdate();
    }
}
