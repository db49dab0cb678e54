/*
 * Process-wide registry of streaming analytics sessions, keyed by the pair of video id and an
 * offline flag, so the online and offline sessions of one video are held apart. createSession
 * builds a session through SessionFactory and stores it. getSession looks a session up, and
 * removeSessions ends a session and drops every key for its media id.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.util.VdoUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackSessionManager {

    private static volatile PlaybackSessionManager sInstance;
    /**
     * Keys are android.util.Pair values, which compare by content, so a fresh Pair with equal
     * fields finds an existing entry.
     */
    ConcurrentHashMap sessions = new ConcurrentHashMap();

    private PlaybackSessionManager() { }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static PlaybackSessionManager getInstance() {
        if (PlaybackSessionManager.sInstance == null) {
            synchronized (PlaybackSessionManager.class) {
                if (PlaybackSessionManager.sInstance == null) {
                    PlaybackSessionManager.sInstance = new PlaybackSessionManager();
                }
            }
        }
        return PlaybackSessionManager.sInstance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Throwing here means clone cannot produce a second instance.
        throw new CloneNotSupportedException();
    }

    public AnalyticsSession createSession(Context context, String mediaId, String otp, String playbackInfo, String customPlayerId, boolean offline, boolean disableAnalytics, String externalId) {
        AnalyticsSession session = null;
        // The resolved id, not the argument, becomes the key, so callers of getSession need that
        // same resolved id.
        mediaId = getVideoId(mediaId, playbackInfo);
        try {
            session = SessionFactory.createStreamingSession(context, mediaId, playbackInfo, otp, !offline, SessionFactory.getOrCreateViewerId(context), customPlayerId, disableAnalytics, externalId);
            Pair key = new Pair(mediaId, offline);
            // put replaces any session stored under the same pair; a SessionException makes the
            // method return null and leaves the map unchanged.
            this.sessions.put(key, session);
        } catch (AnalyticsSession.SessionException e) {
            VdoUtils.logError("PSManager", Log.getStackTraceString(e));
        }

        return session;
    }

    /**
     * The key of a played video: its media id, or for hosted playback (no media id) the video id
     * that playbackInfo carries, as the players and the licence callback look it up.
     */
    public static String getVideoId(String mediaId, String playbackInfo) {
        // mediaId wins when present. With both arguments null the result is null, and a decode
        // failure is logged and also gives null.
        if (mediaId != null || playbackInfo == null) {
            return mediaId;
        }
        try {
            return VdoUtils.decodeVideoId(playbackInfo);
        } catch (Exception e) {
            VdoUtils.logError("PSManager", Log.getStackTraceString(e));
            return null;
        }
    }

    public AnalyticsSession getSession(String mediaId, boolean offline) {
        Pair key = new Pair(mediaId, offline);

        AnalyticsSession session;
        if (this.sessions.containsKey(key)) {
            session = (AnalyticsSession) this.sessions.get(key);
        } else {
            session = null;
        }

        return session;
    }

    public void removeSessions(AnalyticsSession analyticsSession) {
        String mediaId = analyticsSession.mediaId;
        // The session is ended before its keys are removed, and every key with this media id goes,
        // online or offline. ConcurrentHashMap iterators allow removal during the loop without
        // ConcurrentModificationException.
        analyticsSession.end();
        Iterator iterator = this.sessions.keySet().iterator();

        while (iterator.hasNext()) {
            Pair key = (Pair) iterator.next();
            if (((String) key.first).equals(mediaId)) {
                this.sessions.remove(key);
            }
        }

    }
}
