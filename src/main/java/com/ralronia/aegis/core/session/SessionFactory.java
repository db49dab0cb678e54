/*
 * Builds the inputs for a session and creates either a DefaultSessionTracker for playback or a
 * DownloadSession for offline use. Both paths share buildPlaybackInfoJson for the embed info and
 * getAppId and getAppVersion for the app fields; only the playback path also adds screen info from
 * DeviceInfo. It also keeps a persistent viewer id in AegisPreferences, exposes values from
 * SessionIdProvider and turns the device locale list into JSON.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.Log;

import com.ralronia.aegis.core.util.AegisPreferences;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides session trackers for streaming and offline playback.
 */
public abstract class SessionFactory {

    /**
     * Creates a session tracker for playback.
     *
     * @param context      Context for package
     * @param mediaId      Media Id to be tracked
     * @param playbackInfo playback info sent with the session
     * @param otpOrToken   Video token or otp
     * @param streaming    if the source type is streaming rather than offline
     * @param viewer       viewer id
     * @param theme        value sent as the theme
     * @param downloadMode passed on to the session
     * @param sessionId    session id, or null for a new one
     * @return {@link AnalyticsSession} to be used to track the media
     */
    public static AnalyticsSession createStreamingSession(Context context,
                                                          String mediaId, String playbackInfo,
                                                          String otpOrToken,
                                                          boolean streaming, String viewer,
                                                          String theme, boolean downloadMode,
                                                          String sessionId
    ) throws AnalyticsSession.SessionException {

        // get session init info
        JSONObject embedInfo = buildPlaybackInfoJson(playbackInfo, otpOrToken, streaming,
                theme);
        // Passed as the session's dimensions; createOfflineSession passes null instead.
        JSONObject deviceInfo = DeviceInfo.getScreenInfo(context);
        String appId = getAppId(context);
        String appVersion = getAppVersion(context);

        // Outside download mode the constructor also starts the session thread and queues the
        // session request, and a failure there is thrown as SessionException.
        return new DefaultSessionTracker(context, embedInfo, mediaId, deviceInfo, appId,
                appVersion, viewer, downloadMode, sessionId);
    }

    /**
     * Generates and stores a new id whenever the stored one is missing or not exactly 32
     * characters, so once stored the same id comes back on later calls.
     */
    public static String getOrCreateViewerId(final Context context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }

        AegisPreferences prefs = AegisPreferences.getInstance(context);
        String viewerId = prefs.getValue(ANALYTICS_VIEWER_ID_KEY);

        if (viewerId == null || viewerId.length() != VIEWER_ID_LENGTH) {
            viewerId = generateRandomId();
            prefs.putValue(ANALYTICS_VIEWER_ID_KEY, viewerId);
        }

        return viewerId;
    }

    /**
     * A UUID string has 36 characters including four hyphens; removing them leaves 32 hex digits,
     * which matches VIEWER_ID_LENGTH, so a generated id passes the check on the next call.
     */
    private static String generateRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getSdkId() {
        return SessionIdProvider.getInstance().getToken();
    }

    /**
     * NetworkRequestHandler calls this on its network thread for each session request it handles,
     * with the id or with null when the request or parsing fails.
     */
    interface SessionIdCallback {
        void onSessionId(String sessionId);
    }

    /**
     * Always marks the source as offline and passes no screen info; the download request and
     * location go on to DownloadSession.
     */
    public static AnalyticsSession createOfflineSession(Context context,
                                                        String mediaId, String playbackInfo,
                                                        String otpOrToken,
                                                        String viewer,
                                                        DownloadRequest request,
                                                        String downloadLocation, String theme,
                                                        boolean downloadMode
    ) throws AnalyticsSession.SessionException {
        // get session init info
        JSONObject embedInfo = buildPlaybackInfoJson(playbackInfo, otpOrToken, false, theme);
        String appId = getAppId(context);
        String appVersion = getAppVersion(context);

        return new DownloadSession(context, embedInfo, mediaId, null,
                appId, appVersion, viewer, request, downloadLocation, downloadMode);
    }

    /**
     * A JWT goes under 'token' with authType 'token', anything else under 'otp' with authType
     * 'otp', and a null value adds neither. org.json removes a key when it is given a null value,
     * so a null playbackInfo or theme leaves that key out, and on a JSON error the partly filled
     * object is still returned.
     */
    private static JSONObject buildPlaybackInfoJson(String playbackInfo, String otpOrToken,
                                                    boolean streaming, String theme) {
        String sourceType = streaming ? "streaming" : "offline";
        JSONObject embedInfo = new JSONObject();
        try {
            embedInfo.put("playbackInfo", playbackInfo);
            if (otpOrToken != null) {
                if (VdoUtils.isJwt(otpOrToken)) {
                    embedInfo.put("token", otpOrToken);
                    embedInfo.put("authType", "token");
                } else {
                    embedInfo.put("otp", otpOrToken);
                    embedInfo.put("authType", "otp");
                }
            }
            embedInfo.put("sourceType", sourceType);
            embedInfo.put("theme", theme);
        } catch (JSONException e) {
            DeviceInfo.logInfo("CSEI", Log.getStackTraceString(e));
        }
        return embedInfo;
    }

    /**
     * Returns an empty string when the context is null or the package is not found.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";

        // check context
        if (context == null) {
            return appVersion;
        }

        // read version name from the package manager
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionFactory.class.getName(), Log.getStackTraceString(e));
        }
        if (packageInfo != null) {
            appVersion = packageInfo.versionName;
        }

        return appVersion;
    }

    public static String getSdkVersion() {
        return SessionIdProvider.getInstance().getInitialId();
    }

    /**
     * Example: a package name of com.example.app gives 'android:com.example.app'; a null context
     * gives 'android:NA'.
     */
    public static String getAppId(Context context) {
        if (context == null) {
            return "android:NA";
        } else {
            String packageName = context.getPackageName();
            if (packageName == null) {
                packageName = "NA";
            }
            return "android:" + packageName;
        }
    }

    /**
     * Example: a locale list of en-US and then fr-FR gives preferred 'en-US' and known ['en-US',
     * 'fr-FR']; an empty list gives only an empty 'known' array.
     */
    public static JSONObject getLocaleInfo() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        JSONArray known = new JSONArray();
        for (int i = 0; i < locales.size(); i++) {
            known.put(locales.get(i).toLanguageTag());
        }
        JSONObject localeInfo = new JSONObject();
        try {
            if (!locales.isEmpty()) {
                localeInfo.put("preferred", locales.get(0).toLanguageTag());
            }
            localeInfo.put("known", known);
        } catch (JSONException e) {
            // do nothing
        }
        return localeInfo;
    }

    /**
     * Preference key under which the viewer id persists between sessions.
     */
    private static final String ANALYTICS_VIEWER_ID_KEY = "clipstat_viewer";
    /**
     * Length of a UUID with its hyphens removed; a stored id of any other length is replaced.
     */
    private static final int VIEWER_ID_LENGTH = 32;
}
