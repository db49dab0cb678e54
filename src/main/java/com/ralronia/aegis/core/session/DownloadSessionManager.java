/*
 * Keeps one analytics session per downloaded media id and routes download events to it. A session
 * is created on the first update whose DownloadSpec carries licence token params, and each update
 * then records a state change on it. Removal ends the session and deletes its CacheStore entry.
 * Meta failures are queued per media id and flushed as metaFailed events by the next
 * onDownloadUpdated that finds a session. Both maps are only touched under this object's monitor,
 * through synchronized methods or blocks.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.download2.DownloadOptions2;
import com.ralronia.aegis.core.download2.DownloadSpec;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {
    private static DownloadSessionManager instance;
    /**
     * Maps media id to AnalyticsSession; an entry exists only after SessionFactory succeeded, and
     * it is dropped on downloadRemoved.
     */
    private final Map sessions = new HashMap();

    /**
     * Maps media id to a list of JSON failure records waiting for a session; a list is removed
     * whole when it is flushed.
     */
    private Map pendingMetaFailures = new HashMap();

    private DownloadSessionManager() { }

    /**
     * The lazy init holds the class lock, so concurrent first calls build one manager.
     */
    public static synchronized DownloadSessionManager getInstance() {
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    /**
     * Returns without action if a session already exists, the spec is null, or the spec has no
     * dss.lictokenparams value, so repeated updates create at most one session per media id.
     */
    private void createSessionFromLicense(Context context, String mediaId, DownloadSpec spec, DownloadRequest downloadRequest, String downloadLocation) {
        if (sessions.containsKey(mediaId)) {
            return;
        }
        if (spec == null) {
            return;
        }
        String licTokenParams = spec.getValue("dss.lictokenparams");
        if (licTokenParams == null) {
            return;
        }

        try {
            JSONObject licTokenJson = new JSONObject(licTokenParams);
            // Both keys are required. A missing key throws JSONException, which is logged and
            // leaves no session, so the next update tries again.
            String playbackInfo = licTokenJson.getString("playbackInfo");
            String otp = licTokenJson.getString("token");
            String viewer = SessionFactory.getOrCreateViewerId(context);
            createSession(context, mediaId, playbackInfo, otp, viewer, downloadRequest, downloadLocation);
        } catch (JSONException e) {
            String msg = Log.getStackTraceString(e);
            VdoUtils.logError("DownloadSessionManager", msg);
        }
    }

    private void createSession(Context context, String mediaId, String playbackInfo, String otp, String viewer, DownloadRequest downloadRequest, String downloadLocation) {
        String refVersion = null;
        if (downloadRequest != null) {
            // A null request leaves refVersion null.
            refVersion = ((DownloadOptions2) downloadRequest.downloadSelections.downloadOptions).refVersion;
        }
        boolean includeProvidedMediaId = false;

        try {
            AnalyticsSession session = SessionFactory.createOfflineSession(
                    context,
                    mediaId,
                    playbackInfo,
                    otp,
                    viewer,
                    downloadRequest,
                    downloadLocation,
                    refVersion,
                    includeProvidedMediaId
            );
            // Stored only when SessionFactory returns without throwing; a failure is logged and
            // the next update retries creation.
            this.sessions.put(mediaId, session);
        } catch (AnalyticsSession.SessionException e) {
            String msg = Log.getStackTraceString(e);
            VdoUtils.logError("DownloadSessionManager", msg);
        }
    }

    public synchronized void onDownloadUpdated(Context context, Download download, String eventName, DownloadRequest downloadRequest) {
        createSessionFromLicense(context, download.request.id, DownloadSpec.fromDownload(download, context), downloadRequest, DownloadStatus.getDownloadStatus(download).localStorageFolder);
        AnalyticsSession session;

        DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
        JSONObject statusJson;

        try {
            statusJson = new JSONObject();
            statusJson.put("status", downloadStatus.status);
            statusJson.put("totalSizeBytes", downloadStatus.totalSizeBytes);
            statusJson.put("bytesDownloaded", downloadStatus.bytesDownloaded);
            statusJson.put("downloadPercent", downloadStatus.downloadPercent);
            statusJson.put("lastModifiedTimestamp", downloadStatus.lastModifiedTimestamp);

            DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventName);
            session = (AnalyticsSession) sessions.get(downloadStatus.mediaInfo.mediaId);
            if (session != null) {
                session.recordStateChange(eventName, statusJson.toString());
                // Pending failures leave the map as they are flushed, so each is sent once, after
                // this update's own state change. With no session they stay queued.
                ArrayList pendingMetaFailures = (ArrayList) this.pendingMetaFailures.remove(downloadStatus.mediaInfo.mediaId);
                if (pendingMetaFailures != null) {
                    for (Object pendingMetaFailure : pendingMetaFailures) {
                        session.recordStateChange("metaFailed", ((JSONObject) pendingMetaFailure).toString());
                    }
                }
            }
            // Removal runs even when no session was found: end is called only if one exists, but
            // the stored entry is always deleted.
            if (eventName.equals("downloadRemoved")) {
                session = (AnalyticsSession) sessions.remove(download.request.id);
                if (session != null) {
                    session.end();
                }
                deleteEntry(context, download.request.id);
            }
        } catch (JSONException e) {
            DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    private void deleteEntry(Context context, String mediaId) {
        CacheStore.getInstance(context).deleteSession(mediaId);
    }

    /**
     * Records status, reason and timestamp on an existing session, creating one from the spec
     * first if possible. Unlike onDownloadUpdated it neither flushes pending failures nor handles
     * removal.
     */
    public synchronized void onDownloadStatusUpdated(Context context, DownloadStatus status, String stateChange, DownloadSpec spec, DownloadRequest downloadRequest, String downloadLocation) {
        createSessionFromLicense(context, status.mediaInfo.mediaId, spec, downloadRequest, downloadLocation);
        AnalyticsSession session;

        JSONObject statusJson;
        try {
            statusJson = new JSONObject();
            statusJson.put("status", status.status);
            statusJson.put("reason", status.reason);
            statusJson.put("reasonDescription", status.reasonDescription);
            statusJson.put("lastModifiedTimestamp", status.lastModifiedTimestamp);

            DeviceInfo.logInfo("DownloadSessionManager", "save event " + stateChange);
            session = (AnalyticsSession) this.sessions.get(status.mediaInfo.mediaId);
            if (session != null) {
                session.recordStateChange(stateChange, statusJson.toString());
            }
        } catch (JSONException e) {
            DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * The record is built outside the lock. Only the list update holds this object's monitor, the
     * same one the synchronized methods use, so an append cannot interleave with a flush.
     */
    public void recordMetaFailure(String mediaId, int statusCode, String url, boolean cronetUsed, String stackTrace) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("metaUrl", url);
            jsonObject.put("statusCode", statusCode);
            jsonObject.put("isCronetEnabled", cronetUsed);
            jsonObject.put("stackTrace", stackTrace);
            synchronized (this) {
                // getOrDefault returns a fresh list for a first failure and put stores it; for an
                // existing list, put stores the same list again.
                ArrayList metaFailures = (ArrayList) this.pendingMetaFailures.getOrDefault(mediaId, new ArrayList());
                metaFailures.add(jsonObject);
                this.pendingMetaFailures.put(mediaId, metaFailures);
            }
        } catch (JSONException e) {
            DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Invalid-meta records share the failure queue with recordMetaFailure and are also flushed as
     * metaFailed events, carrying cause and invalidMeta fields instead of URL details.
     */
    public void recordInvalidMeta(String mediaId, String type, String invalidMeta) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cause", type);
            jsonObject.put("invalidMeta", invalidMeta);
            synchronized (this) {
                ArrayList metaFailures = (ArrayList) this.pendingMetaFailures.getOrDefault(mediaId, new ArrayList());
                metaFailures.add(jsonObject);
                this.pendingMetaFailures.put(mediaId, metaFailures);
            }
        } catch (JSONException e) {
            DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }
}
