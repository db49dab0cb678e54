/*
 * Base class for one analytics session. The constructor builds a single JSON payload, sessionData,
 * from the embed info, media id, dimensions, referrer, viewer, device and SDK descriptors, and
 * seeds it with empty beats, events and traces arrays. Subclasses implement the abstract record
 * methods and end. PlaybackSessionManager and DownloadSessionManager create sessions through
 * SessionFactory and call end when they drop one. When no session id is supplied, the constructor
 * replaces the SessionIdProvider token and takes its id from SessionFactory.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralronia.aegis.core.cache.PlayerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsSession {
    /**
     * Public and writable; the constructor always assigns it, and hasSessionId only reports
     * whether it is non-null.
     */
    public String sessionId;
    /**
     * Timestamp of when this session was initialised.
     */
    protected final long startTime;
    protected String tech;
    protected boolean downloadMode;
    protected String mediaId;
    protected final JSONObject sessionData;

    /**
     * Every put runs inside one try block, so any JSONException is logged and rethrown as
     * SessionException, and the caller never receives a partly built session. The includeMediaId
     * argument is only stored as downloadMode; it does not change the payload built here.
     */
    AnalyticsSession(Context context, JSONObject embedInfo, String mediaId, JSONObject dimensions, String refUrl, String refVersion, String viewer, boolean includeMediaId, String sessionId) throws SessionException {
        this.mediaId = mediaId;
        this.downloadMode = includeMediaId;
        this.startTime = System.currentTimeMillis();
        if (sessionId == null) {
            // With no id passed in, the provider's token is replaced first and only then is the id
            // read from SessionFactory.getSdkId().
            SessionIdProvider.getInstance().regenerateToken();
            this.sessionId = SessionFactory.getSdkId();
        } else {
            this.sessionId = sessionId;
        }
        this.sessionData = new JSONObject();
        try {
            // The same startTime value is sent as sessionInitTime and used by getElapsedMillis, so
            // both measure from one instant.
            this.sessionData.put("sessionInitTime", this.startTime);
            this.sessionData.put("embedInfo", embedInfo);
            // A media object holding mediaId is added only when embedInfo has no playbackInfo key;
            // otherwise the payload carries no media entry.
            if (!embedInfo.has("playbackInfo")) {
                this.sessionData.put("media", new JSONObject().put("id", mediaId));
            }
            this.sessionData.put("dimensions", dimensions);
            this.sessionData.put("refUrl", refUrl);
            this.sessionData.put("refVersion", refVersion);
            this.sessionData.put("platform", DeviceInfo.getPlatformName());
            this.sessionData.put("tech", this.tech);
            this.sessionData.put("viewer", viewer);
            this.sessionData.put("device", getDeviceJson(context));
            this.sessionData.put("sdk", getSdkInfo());
            this.sessionData.put("sdkSessionId", SessionFactory.getSdkVersion());
            this.sessionData.put("languages", SessionFactory.getLocaleInfo());
            this.sessionData.put("session", this.sessionId);
            JSONObject toolkit = PlayerUtils.INSTANCE.getHybridSdkInfo();
            // With a null result from PlayerUtils the payload simply has no toolkit key.
            if (toolkit != null) {
                this.sessionData.put("toolkit", toolkit);
            }
            // create empty data containers
            this.sessionData.put("beats", new JSONArray());
            this.sessionData.put("events", new JSONArray());
            this.sessionData.put("traces", new JSONArray());
        } catch (JSONException e) {
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
            throw new SessionException("err", e);
        }
    }

    /**
     * Milliseconds since construction, narrowed to int; for example, a session built at 1,000,000
     * ms and queried at 1,002,500 ms returns 2500.
     */
    public int getElapsedMillis() {
        return (int)(System.currentTimeMillis() - startTime);
    }
    public boolean hasSessionId() {
        if (this.sessionId != null) {
            return true;
        }
        return false;
    }
    /**
     * Returns an object whose only key is android, wrapping the device fields. These mix Build
     * constants, DeviceInfo placeholder strings and two offline key counts, one at the default
     * security level and one with L3 forced; either count may be -1.
     */
    private static JSONObject getDeviceJson(Context context) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("apiLevel", Build.VERSION.SDK_INT);
        device.put("sdkVersion", "1.29.8");
        device.put("dev", DeviceInfo.device);
        device.put("man", DeviceInfo.manufacturer);
        device.put("model", DeviceInfo.model);
        device.put("brand", DeviceInfo.brand);
        device.put("prod", DeviceInfo.product);
        device.put("type", DeviceInfo.getDeviceType(context));
        device.put("primaryAbi", DeviceInfo.getPrimaryAbi());
        device.put("secondaryAbi", DeviceInfo.getSecondaryAbi());
        device.put("isDebug", DeviceInfo.isDebuggable(context));
        device.put("isSigned", DeviceInfo.isSigned(context));
        device.put("vendor", DeviceInfo.getInstallerPackage(context));
        device.put("lastBootTime", DeviceInfo.getLastBootTime());
        device.put("lastOSUpdateTime", Build.TIME);
        device.put("offlineKeyCount", DeviceInfo.getOfflineKeyCount(false));
        device.put("offlineKeyCountL3", DeviceInfo.getOfflineKeyCount(true));
        JSONObject androidDevice = new JSONObject();
        androidDevice.put("android", device);
        return androidDevice;
    }


    private static JSONObject getSdkInfo() throws JSONException {
        return new JSONObject()
                .put("name", "android")
                .put("version", "1.29.8")
                .put("versionCode", 145);
    }

    /**
     * This class declares the record methods and end but never calls them itself; each subclass
     * decides what a record does.
     */
    public abstract void recordPerf(JSONObject perf);

    public abstract void recordMetaLoadDuration(long durationMs);

    public abstract void recordWidevineInfo(JSONObject widevine);

    public abstract void recordTech(String tech);

    public abstract void recordBeatObject(JSONObject beat);

    public abstract void recordStateChange(String eventName, String data);

    public abstract void recordCaptionSearch(String version);

    public abstract void recordTrackSupport(String supportInfo);

    public abstract void recordBeat(String beatData);

    public abstract void recordTags(String userId, String[] tags);

    public abstract void recordMedia(String mediaId, String title, int durationSec, String[] techs);

    public abstract void recordError(JSONObject error, String name, String payload);

    public abstract void recordDecoders(JSONArray decoders);

    public abstract void recordLicenseLoadDuration(long durationMs);

    public abstract void recordResume(String type);

    public abstract void recordLicenseVersion(String version);

    public abstract void recordExternalDisplay(String displayInfo);

    public abstract void recordMetaVersion(String version);

    public abstract void recordPlayedSecond(int second);

    /**
     * PlaybackSessionManager.removeSessions calls this before dropping the session's keys, and
     * DownloadSessionManager calls it when a download is removed.
     */
    public abstract void end();

    public abstract void recordMutedError(Integer errorCode, String name, String payload);

    /**
     * Checked exception thrown when the constructor cannot build sessionData; both managers catch
     * it around their SessionFactory calls and store no session.
     */
    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    /**
     * Copies each argument, unchanged and unvalidated, into a new object under a key equal to its
     * parameter name. org.json rejects a NaN or infinite vo with a JSONException, which propagates
     * to the caller.
     */
    public static JSONObject buildEventJson(int t, int pt, int bl, int st, int tp, int tc, double vo, boolean ib, boolean is, int bw, int fs, boolean isInView, boolean isWindowInFocus, boolean isVideoInFocus, String qp, int qb, String cc) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("t", t);
        json.put("pt", pt);
        json.put("bl", bl);
        json.put("st", st);
        json.put("tp", tp);
        json.put("tc", tc);
        json.put("vo", vo);
        json.put("ib", ib);
        json.put("is", is);
        json.put("bw", bw);
        json.put("fs", fs);
        json.put("isInView", isInView);
        json.put("isWindowInFocus", isWindowInFocus);
        json.put("isVideoInFocus", isVideoInFocus);
        json.put("qp", qp);
        json.put("qb", qb);
        json.put("cc", cc);
        return json;
    }
}
