/*
 * Collects playback analytics for one session and sends them to a server as batches of JSON Patch
 * operations. The record methods only store values in fields and lists under the object's lock,
 * and ignore calls once the session is closed. Unless in download mode, construction starts a
 * session thread and sends the base session data through NetworkRequestHandler; its callback
 * stores the returned id and starts a poll that calls flush every 5000 ms. flush turns the
 * buffered values into one patch array, clears them and sends it to the update URL, and a failed
 * send resets the flags that choose between add and replace. end stops the poll, sends a last
 * batch and closes the network client.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultSessionTracker extends AnalyticsSession {

    /**
     * Null in download mode and after end; requestSession and flush read it once into a local and
     * skip sending when it is null.
     */
    protected SessionCallback networkClient;
    /**
     * Built by setSessionId from the update prefix plus the id; every batch from flush is sent
     * here.
     */
    private String sessionUrl;

    /**
     * Created only by startThread, so in download mode neither the thread nor sessionHandler is
     * set; pollRunnable is posted to sessionHandler, so timed flushes run on this thread.
     */
    private volatile HandlerThread sessionThread;
    protected Handler sessionHandler;

    /**
     * Single values waiting for the next batch; flush sends each one that is set and then resets
     * it, so a later record call replaces an unsent value rather than queuing a second one.
     */
    private JSONObject widevineInfo;
    private JSONArray decoderInfo;
    private long metaLoadDuration;
    private long licenseLoadDuration;
    private JSONObject mediaInfo;
    private JSONObject errorInfo;
    private String[] tags;
    private String userId;
    private String captionSearch;
    private JSONObject resumeInfo;
    private JSONObject perfInfo;
    /**
     * Kept apart from the inherited tech field: this copy is cleared after each batch, while tech
     * keeps the latest value.
     */
    private String pendingTech;
    private String metaVersion;
    private String licenseVersion;

    /**
     * Lists that grow with each record call and are emptied by flush once their items have become
     * append operations.
     */
    private final ArrayList<Integer> muteErrors = new ArrayList<>();
    private final ArrayList<JSONObject> beats = new ArrayList<>();
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private final ArrayList<JSONObject> traces = new ArrayList<>();
    /**
     * Coverage updates since the last batch, keyed by the first value of the pair from
     * ProgressTracker.getRange; a later update for the same key overwrites the earlier one.
     */
    private final Map<Integer, Integer> coverage = new HashMap<>();
    private final ArrayList<JSONObject> trackSupportResults = new ArrayList<>();
    private final ArrayList<JSONObject> externalDisplays = new ArrayList<>();
    /**
     * Created by recordMedia from the media duration and never reset to null; recordPlayedSecond
     * ignores seconds until it exists.
     */
    private ProgressTracker progressTracker;
    /**
     * While false, the next batch that has coverage adds the base array before any replace
     * operation that indexes into it.
     */
    private boolean coverageSent = false;
    /**
     * Chooses add for the first caption search value and replace afterwards, since in JSON Patch a
     * replace needs the path to exist already.
     */
    private boolean captionSearchSent = false;
    /**
     * Volatile so the record methods can check it without taking the lock; set only by end and
     * never cleared.
     */
    private volatile boolean closed = false;

    /**
     * Calls initSession straight after the superclass constructor, so in non-download mode both
     * threads are running and the session request is queued before the constructor returns.
     */
    DefaultSessionTracker(Context context, JSONObject embedInfo, String mediaId,
                          JSONObject dimensions, String refUrl, String refVersion, String viewer,
                          boolean downloadMode, String sessionId
    ) throws AnalyticsSession.SessionException {
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, viewer, downloadMode,
                sessionId);
        initSession();
    }

    /**
     * Each *Op helper wraps one value in a JSON Patch operation; a path ending in '/-' appends to
     * an array on the server, while the other paths set one member.
     */
    private static JSONObject traceOp(JSONObject trace) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/traces/-")
                .put("value", trace);
    }

    private static JSONObject trackSupportOp(JSONObject trace) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/trackSupportResults/-")
                .put("value", trace);
    }

    private static JSONObject widevineOp(JSONObject widevine) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/device/cdm/widevine")
                .put("value", widevine);
    }

    private static JSONObject metaVersionOp(String version) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/metaVersion")
                .put("value", version);
    }

    private static JSONObject techOp(String tech) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tech")
                .put("value", tech);
    }

    private static JSONObject userIdOp(String userId) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/userId")
                .put("value", userId);
    }

    /**
     * Text that does not parse as a JSON object is logged and dropped; parsed objects wait in
     * externalDisplays for the next batch.
     */
    @Override
    public void recordExternalDisplay(String displayInfo) {
        synchronized (this) {
            if (closed) {
                return;
            }
            // record locally
            JSONObject displayInfoJson;
            try {
                displayInfoJson = new JSONObject(displayInfo);
                DeviceInfo.logWarning(TAG, "display info : " + displayInfoJson);
            } catch (JSONException e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
                return;
            }
            synchronized (this) {
                externalDisplays.add(displayInfoJson);
            }
        }
    }

    /**
     * Overwrites any unsent version; buildPayload skips a version that is null or empty.
     */
    @Override
    public void recordLicenseVersion(String version) {
        if (closed) return;
        synchronized (this) {
            licenseVersion = version;
        }
    }

    /**
     * Creates the session thread and a handler on its looper; pollRunnable is posted to this
     * handler, so every timed flush runs on this thread.
     */
    protected void startThread() {
        sessionThread = new HandlerThread(TAG);
        sessionThread.start();
        sessionHandler = new Handler(sessionThread.getLooper());
    }

    /**
     * Keeps only the most recent resume, stamped with the elapsed time, so a batch sends at most
     * one /resumed operation.
     */
    @Override
    public void recordResume(String type) {
        // record locally
        synchronized (this) {
            if (closed) return;
            JSONObject resume;
            try {
                resume = new JSONObject();
                resume.put("type", type);
                resume.put("time", getElapsedMillis());
                DeviceInfo.logWarning(TAG, "Resume Type: " + resume);
            } catch (JSONException e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
                return;
            }

            synchronized (this) {
                // replace previous
                resumeInfo = resume;
            }
        }
    }

    /**
     * In download mode nothing starts: no thread, no network client and no session request, so
     * networkClient stays null and flush never sends.
     */
    protected void initSession() throws SessionException {
        if (downloadMode) {
            return;
        }
        startThread();
        try {
            // The handler's constructor starts a second thread on which all HTTP requests of this
            // session run.
            networkClient = new NetworkRequestHandler();

            // The base session data is sent as the body of a PUT to the base URL; the callback
            // below runs later on the network thread.
            String initialData = sessionData.toString();
            // try hitting endpoint to get session id
            DeviceInfo.logWarning(TAG, "sending " + initialData.toString());
            requestSession(initialData, sessId -> {

                // no session id : log and stop
                if (sessId == null) {
                    // Without an id nothing posts pollRunnable, so buffered data is never flushed
                    // on a timer.
                    Log.e(TAG, "sessid not obtained");
                    return;
                }

                DeviceInfo.logWarning(TAG, "sessid obtained = " + sessId);

                // Holding the lock keeps setting the id and posting the first poll from
                // interleaving with end, which removes the poll under the same lock.
                synchronized (this) {
                    // set session id and run the poll runnable
                    setSessionId(sessId);

                    // start polling for updates after starting the thread
                    sessionHandler.post(pollRunnable);
                }
            });
        } catch (IOException | OutOfMemoryError e) {
            // MalformedURLException from building the request URL is an IOException, so it also
            // ends up here.
            throw new SessionException("Error creating default csh", e);
        }
    }

    /**
     * The parsed object gets a 'time' member with the elapsed millis before it is queued; invalid
     * JSON is logged and dropped.
     */
    @Override
    public void recordTrackSupport(String supportInfo) {
        synchronized (this) {
            if (closed) return;
            JSONObject support;
            try {
                support = new JSONObject(supportInfo);
                support.put("time", getElapsedMillis());
                DeviceInfo.logWarning(TAG, "save tracks: " + support.toString());
            } catch (JSONException e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
                return;
            }
            synchronized (this) {
                trackSupportResults.add(support);
            }
        }
    }

    /**
     * Example: an id of 'abc' gives the update prefix followed by 'abc' as the URL that every
     * later batch goes to.
     */
    protected synchronized void setSessionId(String sessId) {
        this.sessionId = sessId;
        sessionUrl = ServerUrls.getUpdateUrl() + sessionId;
    }

    /**
     * Reads the client into a local once, so end nulling the field cannot take effect between the
     * check and the call; with no client the request is skipped and the callback never runs.
     */
    protected void requestSession(String sessData, SessionFactory.SessionIdCallback callback)
            throws MalformedURLException {
        SessionCallback client = networkClient;
        if (client != null) {
            client.sendRequestWithCallback(ServerUrls.getBaseUrl(), sessData, callback);
        }
    }

    /**
     * Stored as given and sent as an add to /device/cdm/widevine in the next batch.
     */
    @Override
    public void recordWidevineInfo(JSONObject widevine) {
        if (closed) return;
        synchronized (this) {
            widevineInfo = widevine;
        }
    }

    /**
     * Stored as given and sent as an add to /device/media/decoder in the next batch.
     */
    @Override
    public void recordDecoders(JSONArray decoders) {
        if (closed) return;
        synchronized (this) {
            decoderInfo = decoders;
        }
    }

    /**
     * Overwrites any unsent version; a null or empty version produces no operation.
     */
    @Override
    public void recordMetaVersion(String version) {
        if (closed) return;
        synchronized (this) {
            metaVersion = version;
        }
    }

    /**
     * Zero counts as unset: buildPayload only sends a nonzero duration, so recording 0 ms sends
     * nothing.
     */
    @Override
    public void recordMetaLoadDuration(long durationMs) {
        if (closed) return;
        synchronized (this) {
            metaLoadDuration = durationMs;
        }
    }

    /**
     * Used for the first caption search value of a session, and for the first one after a failed
     * batch.
     */
    private static JSONObject captionSearchOp(String searchVersion) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/captionSearch")
                .put("value", searchVersion);
    }

    /**
     * Used once captionSearchSent shows that /captionSearch was already added, since a replace
     * needs the target to exist.
     */
    private static JSONObject captionSearchReplaceOp(String searchVersion) throws JSONException {
        return new JSONObject()
                .put("op", "replace")
                .put("path", "/captionSearch")
                .put("value", searchVersion);
    }

    private static JSONObject licenseVersionOp(String licenseVersion) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/licenseVersion")
                .put("value", licenseVersion);
    }

    private static JSONObject metaLoadDurationOp(long loadTime) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/metaLoadDuration")
                .put("value", loadTime);
    }

    private static JSONObject eventOp(JSONObject event) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/events/-")
                .put("value", event);
    }

    private static JSONObject resumedOp(JSONObject resume) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/resumed")
                .put("value", resume);
    }

    private static JSONObject errorOp(JSONObject error) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/error")
                .put("value", error);
    }

    /**
     * As with the meta load duration, a value of 0 is never sent.
     */
    @Override
    public void recordLicenseLoadDuration(long loadTime) {
        if (closed) return;
        synchronized (this) {
            licenseLoadDuration = loadTime;
        }
    }

    /**
     * Keeps only the latest version; after a batch sends it the field is cleared, so a value goes
     * out again only when it is recorded again.
     */
    @Override
    public void recordCaptionSearch(String version) {

        // record locally
        synchronized (this) {
            if (closed) return;
            synchronized (this) {
                this.captionSearch = version;
            }
        }
    }

    /**
     * Replaces any unsent perf object; it goes out as an add to /perf.
     */
    @Override
    public void recordPerf(JSONObject perf) {
        if (closed) return;
        synchronized (this) {
            perfInfo = perf;
        }
    }

    private static JSONObject licenseLoadDurationOp(long loadTime) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/licenseLoadDuration")
                .put("value", loadTime);
    }

    private static JSONObject decoderOp(JSONArray decoderArray) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/device/media/decoder")
                .put("value", decoderArray);
    }

    private static JSONObject perfOp(JSONObject perfRun) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/perf")
                .put("value", perfRun);
    }

    /**
     * Both callers hold the tracker lock (pollRunnable and the synchronized end), so batches are
     * built one at a time; nothing happens until a session id has been set.
     */
    private void flush() {
        if (!hasSessionId()) {
            // session is not ready yet
            return;
        }

        String toSend;
        try {
            // Building the payload and clearing the buffers happen under one lock, so a value
            // recorded by another thread lands in either this batch or the next one and is not
            // lost between them.
            synchronized (this) {
                // buildPayload may set coverageSent and captionSearchSent; the resets below keep
                // those flags and progressTracker, so later batches send replace operations for
                // coverage and caption search.
                toSend = buildPayload();

                // reset fields sent in payload
                widevineInfo = null;
                decoderInfo = null;
                metaLoadDuration = 0;
                licenseLoadDuration = 0;

                pendingTech = null;
                userId = null;
                tags = null;
                mediaInfo = null;
                errorInfo = null;
                resumeInfo = null;
                captionSearch = null;
                muteErrors.clear();
                events.clear();
                traces.clear();
                beats.clear();
                trackSupportResults.clear();
                externalDisplays.clear();

                // reset coverage updates
                coverage.clear();

                // reset fields
                perfInfo = null;
                metaVersion = null;
                licenseVersion = null;
            }
        } catch (JSONException e) {
            // The exception leaves the block before the resets run, so the buffers stay intact for
            // the next poll.
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
            return;
        }

        // nothing to send : return
        if (toSend == null) {
            return;
        }

        // send the patch request
        SessionCallback client = networkClient;
        if (client != null) {
            try {
                // The request is only queued for the network thread and this call returns at once;
                // onFailure runs later on that thread, which is why it locks the tracker itself.
                client.sendRequest(sessionUrl, toSend, () -> {
                    // The lost batch may have held the base coverage array or the first caption
                    // search value: the next batch adds them again before replacing into them.
                    synchronized (DefaultSessionTracker.this) {
                        coverageSent = false;
                        captionSearchSent = false;
                    }
                });
            } catch (Exception ex) {
                // Any exception here is logged; the buffers were already cleared, so the data of
                // this batch is not retried.
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Must run under the lock, since it reads every buffer and may set the two sent flags; single
     * values come first, then appended list items, then coverage and caption search, and a null
     * return means there is nothing to send.
     */
    private String buildPayload() throws JSONException {

        // construct json to send to server
        JSONArray patches = new JSONArray();

        // add device info
        if (widevineInfo != null) {
            patches.put(widevineOp(widevineInfo));
        }

        // add decoder info
        if (decoderInfo != null) {
            patches.put(decoderOp(decoderInfo));
        }

        if (metaLoadDuration != 0) {
            patches.put(metaLoadDurationOp(metaLoadDuration));
        }

        if (licenseLoadDuration != 0) {
            patches.put(licenseLoadDurationOp(licenseLoadDuration));
        }

        if (metaVersion != null && !metaVersion.isEmpty()) {
            patches.put(metaVersionOp(metaVersion));
        }

        if (licenseVersion != null && !licenseVersion.isEmpty()) {
            patches.put(licenseVersionOp(licenseVersion));
        }

        // add perf info if unsent
        if (perfInfo != null) {
            patches.put(perfOp(perfInfo));
        }

        // add media info if unsent
        if (mediaInfo != null) {
            patches.put(mediaOp(mediaInfo));
        }

        // add tech if unsent
        if (pendingTech != null) {
            patches.put(techOp(pendingTech));
        }

        // add user id if unsent
        if (userId != null) {
            patches.put(userIdOp(userId));
        }

        // add user tags if unsent
        if (tags != null) {
            patches.put(tagsOp(tags));
        }

        // add error if unsent
        if (errorInfo != null) {
            patches.put(errorOp(errorInfo));
        }

        // add muted errors
        for (Integer errCode : muteErrors) {
            patches.put(mutedErrorOp(errCode));
        }

        // add resume info if unsent
        if (resumeInfo != null) {
            patches.put(resumedOp(resumeInfo));
        }

        // flush player events
        if (!events.isEmpty()) {
            // The events list holds the error and muted error events as well as state changes, in
            // the order they were recorded.
            for (JSONObject event : events) {
                patches.put(eventOp(event));
            }
        }

        // flush traces
        if (!traces.isEmpty()) {
            for (JSONObject context : traces) {
                patches.put(traceOp(context));
            }
        }

        // flush beats
        if (!beats.isEmpty()) {
            for (JSONObject beat : beats) {
                patches.put(beatOp(beat));
            }
        }

        // flush tracks
        if (!trackSupportResults.isEmpty()) {
            for (JSONObject tracks : trackSupportResults) {
                patches.put(trackSupportOp(tracks));
            }
        }

        // flush external displays
        if (!externalDisplays.isEmpty()) {
            for (JSONObject displayInfo : externalDisplays) {
                patches.put(externalDisplayOp(displayInfo));
            }
        }

        // The first batch with coverage, and the first after a failed batch, also sends the whole
        // base array, with a fixed length of 20, before the per-segment replace operations that
        // index into it.
        if (!coverage.isEmpty()) {

            // save new base segments if unsent
            if (!coverageSent) {
                // The flag is set as soon as the operation is queued, not when the server accepts
                // it; the failure callback of the send clears it again.
                patches.put(coverageOp(20, progressTracker.getCoveredIndices()));
                coverageSent = true;
            }

            // Example: updates recorded as (3, 4) and then (3, 5) leave one entry, giving a single
            // replace of /coverage/coveredArray/3 with the value 5.
            for (Map.Entry<Integer, Integer> entry : coverage.entrySet()) {
                patches.put(coverageReplaceOp(entry.getKey(), entry.getValue()));
            }
        }

        // add subtitle search version if present
        if (captionSearch != null) {
            // After the first add, later values replace the same path; a failed send resets the
            // flag so the next value is added again.
            if (!captionSearchSent) {
                patches.put(captionSearchOp(captionSearch));
                captionSearchSent = true;
            } else {
                patches.put(captionSearchReplaceOp(captionSearch));
            }
        }

        // return null if no logs present
        if (patches.length() == 0) {
            return null;
        }

        // return patches as a String
        return patches.toString();
    }

    /**
     * Builds the media object outside the lock, and a null techs array gives an empty 'tech' list;
     * a new ProgressTracker for the duration replaces any earlier one.
     */
    @Override
    public void recordMedia(String mediaId, String title, int duration, String[] techs) {
        if (closed) return;
        JSONObject media;
        JSONArray tech = new JSONArray();
        if (techs != null) {
            for (String s : techs) {
                tech.put(s);
            }
        }
        try {
            media = new JSONObject()
                    .put("id", mediaId)
                    .put("title", title)
                    .put("duration", duration)
                    .put("tech", tech);

        } catch (JSONException e) {
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            mediaInfo = media;
            progressTracker = new ProgressTracker(duration);
        }
    }

    private static JSONObject beatOp(JSONObject beat) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/beats/-")
                .put("value", beat);
    }

    /**
     * Updates the inherited tech and queues the same value for the next batch as an add to /tech.
     */
    @Override
    public void recordTech(String tech) {
        if (closed) return;
        synchronized (this) {
            this.tech = tech;
            pendingTech = tech;
        }
    }

    private static JSONObject mediaOp(JSONObject media) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/media")
                .put("value", media);
    }

    /**
     * A null argument keeps the previous unsent value, so the user id and the tags can be recorded
     * in separate calls and still go out together.
     */
    @Override
    public void recordTags(String userId, String[] tags) {
        // if session is closed, return
        if (closed) {
            return;
        }
        // save locally
        synchronized (this) {
            if (userId != null) {
                this.userId = userId;
            }
            if (tags != null) {
                this.tags = tags;
            }
        }
    }

    /**
     * Each error adds an event with its name, elapsed time and optional payload, but only the
     * latest error object is kept for the single /error operation of a batch.
     */
    @Override
    public void recordError(JSONObject error, String name, String additional) {
        // record locally
        if (closed) return;
        JSONObject event;
        try {
            event = new JSONObject();
            event.put("name", name);
            event.put("time", getElapsedMillis());
            if (additional != null) {
                event.put("payload", additional);
            }
        } catch (JSONException e) {
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            events.add(event);
            errorInfo = error;
        }
    }

    /**
     * Adds an event and queues the code; unlike recordError it never changes errorInfo.
     */
    @Override
    public void recordMutedError(Integer errorCode, String name, String additional) {
        if (closed) return;
        JSONObject error;
        try {
            error = new JSONObject();
            error.put("name", name);
            error.put("time", getElapsedMillis());
            if (additional != null) {
                error.put("payload", additional);
            }
        } catch (JSONException e) {
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            events.add(error);
            muteErrors.add(errorCode);
        }
    }

    @Override
    public void recordPlayedSecond(int second) {
        if (closed) return;
        // Played seconds are ignored until recordMedia has created a tracker.
        if (progressTracker == null) {
            return;
        }
        synchronized (this) {
            try {
                // Only the latest count is kept for each segment between flushes.
                Pair<Integer, Integer> segmentRange = progressTracker.getRange(second);
                coverage.put(segmentRange.first, segmentRange.second);
            } catch (Exception e) {
                // An exception from getRange is logged and that second is dropped.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Beats arrive as JSON text; text that fails to parse is logged and dropped.
     */
    @Override
    public void recordBeat(String beatData) {
        // record locally
        synchronized (this) {
            if (closed) return;
            JSONObject beat;
            try {
                beat = new JSONObject(beatData);
                DeviceInfo.logWarning(TAG, "save beat: " + beat.toString());
            } catch (JSONException e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
                return;
            }
            synchronized (this) {
                beats.add(beat);
            }
        }
    }

    /**
     * Serializes and reparses through recordBeat, so the queued beat is a new object and later
     * changes to the caller's object do not reach it.
     */
    @Override
    public void recordBeatObject(JSONObject beat) {
        recordBeat(beat.toString());
    }

    /**
     * Queues a named event with elapsed time and an optional payload; these share the events list
     * with the error events.
     */
    @Override
    public void recordStateChange(String typeId, String additional) {
        // record locally
        synchronized (this) {
            if (closed) return;
            JSONObject event = new JSONObject();
            try {
                event.put("name", typeId);
                event.put("time", getElapsedMillis());
                if (additional != null) {
                    event.put("payload", additional);
                }
            } catch (JSONException e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
                return;
            }

            DeviceInfo.logError(TAG, "save event " + typeId);
            synchronized (this) {
                events.add(event);
            }
        }
    }

    /**
     * Synchronized, so it waits for a running poll flush to finish; only the first call shuts down
     * and later calls return at once.
     */
    @Override
    public synchronized void end() {
        DeviceInfo.logWarning(TAG, "close");
        // if already closed, return
        if (closed) {
            return;
        }

        //  mute future things from being recorded
        closed = true;

        // Setting closed and removing the poll keep it from rescheduling; flush then queues the
        // final batch, and closing the client with quitSafely still delivers that already queued
        // message.
        try {
            // stop polling
            sessionHandler.removeCallbacks(pollRunnable);

            // flush remaining payload
            flush();

            // close network client
            networkClient.close();
            // Messages already due still run on the session thread before it stops; delayed ones
            // are dropped.
            sessionThread.quitSafely();
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or OutOfMemoryError is logged, and the finally block still nulls
            // networkClient so later sends are skipped.
            DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
        } finally {
            networkClient = null;
        }
    }

    /**
     * Example: coverageOp(20, {0, 1}) yields an add of /coverage whose value is length 20 with
     * coveredArray [0, 1].
     */
    private static JSONObject coverageOp(int length, int[] arr) throws JSONException {
        JSONArray coveredArray = new JSONArray();
        for (int i : arr) {
            coveredArray.put(i);
        }
        JSONObject coverage = new JSONObject()
                .put("length", length)
                .put("coveredArray", coveredArray);
        return new JSONObject()
                .put("op", "add")
                .put("path", "/coverage")
                .put("value", coverage);
    }

    private static JSONObject mutedErrorOp(Integer errCode) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/mutedError/-")
                .put("value", errCode);
    }

    private static JSONObject tagsOp(String[] tagArray) throws JSONException {
        JSONArray tags = new JSONArray();
        for (String s : tagArray) {
            tags.put(s);
        }
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tags")
                .put("value", tags);
    }

    /**
     * The segment becomes an array index under /coverage/coveredArray, so the operation relies on
     * the base array having been added in this or an earlier accepted batch.
     */
    private static JSONObject coverageReplaceOp(int segment, int coveredSeconds) throws JSONException {
        return new JSONObject()
                .put("op", "replace")
                .put("path", "/coverage/coveredArray/" + segment)
                .put("value", coveredSeconds);
    }

    private static JSONObject externalDisplayOp(JSONObject displayInfo) throws JSONException {
        return new JSONObject()
            .put("op", "add")
            .put("path", "/externalDisplay/-")
            .put("value", displayInfo);
    }

    /**
     * Runs on the session thread, locks the tracker for the flush and, whatever the outcome,
     * reposts itself 5000 ms later until closed is set.
     */
    protected final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // flush pending data, then schedule the next run
            try {
                synchronized (DefaultSessionTracker.this) {
                    flush();
                }
            } catch (Exception | OutOfMemoryError e) {
                DeviceInfo.logInfo(TAG, Log.getStackTraceString(e));
            } finally {

                // if not closed, start waiting again
                if (!closed) {
                    // If end has not run yet the repost happens, and end's removeCallbacks then
                    // drops it; if end already ran, closed stops the repost.
                    sessionHandler.postDelayed(this, 5000L);
                }
            }
        }
    };

    private static final String TAG = "DefaultSH";
}
