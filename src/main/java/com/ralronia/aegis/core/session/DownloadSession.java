/*
 * Analytics session for one offline download that keeps one server session id per media id by
 * storing it in CacheStore's SQLite database. initSession starts the tracker thread and, 50 ms
 * later on sessionHandler, adds the selected tracks and download location to sessionData. It then
 * reuses a stored id or requests a new one. Once an id is known it is set on the tracker and
 * pollRunnable is queued; a newly obtained id is also written to the database.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.media3.common.C;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSession extends DefaultSessionTracker {
    private final CacheStore database;
    private final DownloadRequest downloadRequest;
    private final String downloadLocation;

    DownloadSession(
            Context context,
            JSONObject embedInfo,
            String mediaId,
            JSONObject dimensions,
            String refUrl,
            String refVersion,
            String viewer,
            DownloadRequest downloadRequest,
            String downloadLocation,
            boolean includeProvidedMediaId
    ) throws SessionException {
        // A null id makes the base constructor generate a fresh one, which is replaced once a
        // stored or server id arrives.
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, viewer, includeProvidedMediaId, null);
        database = CacheStore.getInstance(context);
        this.downloadRequest = downloadRequest;
        this.downloadLocation = downloadLocation;
    }

    private void requestSession() {
        try {
            DeviceInfo.logDebug("DownloadSH", "sending " + sessionData.toString());
            requestSession(sessionData.toString(), sessionId -> {
                // A null id leaves the session without an id and without polling; nothing retries
                // here.
                if (sessionId == null) {
                    Log.e("DownloadSH", "sessid not obtained");
                    return;
                }

                DeviceInfo.logDebug("DownloadSH", "sessid obtained = " + sessionId);
                synchronized (DownloadSession.this) {
                    onSessionIdObtained(sessionId);
                }
                // Storing the id lets a later DownloadSession for the same mediaId find it in
                // initSession instead of requesting another.
                createEntry(mediaId, sessionId);
            });
        } catch (IOException | OutOfMemoryError e) {
            String msg = Log.getStackTraceString(new SessionException("Error creating default csh", e));
            VdoUtils.logError("DownloadSH", msg);
        }
    }

    private void addSelectionInfo() {
        if (downloadRequest == null) {
            return;
        }
        JSONObject selectedTracks = new JSONObject();
        try {
            Track videoTrack = null;
            Track audioTrack = null;
            // The last audio track and the last video track in selection order win, and tracks of
            // other types are ignored. For example, indices [0, 3] with a video track at 0 and an
            // audio track at 3 fill both.
            for (int trackIndex : downloadRequest.downloadSelections.selectedTrackIndices) {
                Track track = downloadRequest.downloadSelections.downloadOptions.availableTracks[trackIndex];
                if (track.type == C.TRACK_TYPE_AUDIO) {
                    audioTrack = track;
                }
                if (track.type == C.TRACK_TYPE_VIDEO) {
                    videoTrack = track;
                }
            }
            // Empty audio or video objects are still added, so both keys are present even when
            // nothing of that type was selected.
            JSONObject aud = new JSONObject();
            if (audioTrack != null) {
                aud.put("bitrateKbps", audioTrack.bitrate);
                aud.put("language", audioTrack.language);
            }
            JSONObject vid = new JSONObject();
            if (videoTrack != null) {
                vid.put("bitrateKbps", videoTrack.bitrate);
                vid.put("height", videoTrack.height);
                vid.put("width", videoTrack.width);
            }
            selectedTracks.put("audio", aud);
            selectedTracks.put("video", vid);
            sessionData.put("selectedTracks", selectedTracks);
            if (downloadLocation != null) {
                sessionData.put("downloadLocation", downloadLocation);
            }
        } catch (JSONException e) {
            VdoUtils.logError("DownloadSH", Log.getStackTraceString(e));
        }
    }

    private void onSessionIdObtained(String sessionId) {
        // The id is already set when pollRunnable is queued on sessionHandler.
        setSessionId(sessionId);
        sessionHandler.post(pollRunnable);
    }

    private void createEntry(String mediaId, String sessionId) {
        sessionHandler.post(() -> {
            // The insert runs on sessionHandler; a false result is only logged and the session
            // keeps running.
            boolean entryCreated = database.insertSession(mediaId, sessionId);
            if (!entryCreated) {
                VdoUtils.logError("DownloadSH", "failed creating entry");
            }
        });
    }

    @Override
    protected void initSession() {
        // startThread and networkClient are set up before sessionHandler is used below.
        startThread();
        networkClient = new DefaultNetworkRequestHandler();
        sessionHandler.postDelayed(() -> {
            // Selection info goes into sessionData before requestSession serialises it, so the
            // request payload includes it.
            addSelectionInfo();

            String sessionId;
            try {
                sessionId = database.getSessionId(mediaId);
            } catch (SQLiteException e) {
                String msg = Log.getStackTraceString(e);
                VdoUtils.logError("DownloadSH", msg);
                // ignore
                sessionId = null;
            }
            if (sessionId != null) {
                onSessionIdObtained(sessionId);
            } else {
                requestSession();
            }
        }, 50);
    }
}
