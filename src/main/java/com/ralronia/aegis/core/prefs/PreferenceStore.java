/*
 * Keeps the viewer's caption language, playback speed and video bitrate in one app-private
 * SharedPreferences file. Access goes through a single eagerly created instance that holds no
 * state of its own, and every call takes a Context so that it can open the file.
 */
package com.ralronia.aegis.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The viewer's last choices, kept across sessions: caption language, playback speed and video
 * bitrate.
 */
public final class PreferenceStore {
    private static final String PREFERENCES_NAME = "com_ralronia_aegis_player";
    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        // Looked up again on every call; MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** null when none was saved */
    public String getCaptionLanguage(Context context) {
        return prefs(context).getString("caption_language", null);
    }

    public void setCaptionLanguage(Context context, String language) {
        // apply writes to disk asynchronously, but the new value is visible to later reads at
        // once.
        prefs(context).edit().putString("caption_language", language).apply();
    }

    /** 1.0 when none was saved */
    public float getPlaybackSpeed(Context context) {
        return prefs(context).getFloat("playback_speed", 1.0f);
    }

    public void setPlaybackSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("playback_speed", speed).apply();
    }

    /** 0 when none was saved */
    public int getVideoBitrate(Context context) {
        return prefs(context).getInt("video_bitrate", 0);
    }

    public void setVideoBitrate(Context context, int bitrate) {
        prefs(context).edit().putInt("video_bitrate", bitrate).apply();
    }
}
