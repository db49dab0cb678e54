/*
 * Keeps the playback mode, download location and buffer goal copied from a
 * VdoPlayerSetting.Builder and persists them to a private SharedPreferences file when a subclass
 * calls savePreferences. Static helpers read the requested and playing modes and write the playing
 * mode without an instance, falling back to the DEFAULT mode's string when a key is unset.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.player.VdoPlayerSetting;

public abstract class PlaybackSettings {

    public static final String VDO_PREFERENCES_FILE_NAME = "com_ralronia_aegis_setting";
    public static final String VDO_REQUESTED_PLAYBACK_MODE = "VDO_REQUESTED_PLAYBACK_MODE";
    public static final String VDO_PLAYING_PLAYBACK_MODE = "VDO_PLAYING_PLAYBACK_MODE";

    protected VdoPlayerSetting.VdoPlaybackMode playbackMode;
    protected String downloadLocation;

    protected int bufferGoalMs;

    /**
     * Returns the stored string, not an enum value, so callers compare or parse it.
     */
    public static String getVdoPlayingPlaybackMode(Context context) {
       return (context
               .getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
               .getString(VDO_PLAYING_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString()));
    }

    public static String getVdoRequestedPlaybackMode(Context context) {
        return (context
                .getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .getString(VDO_REQUESTED_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString()));
    }


    /**
     * apply commits asynchronously, so a read right after may still return the previous value.
     */
    public static void setVdoPlayingPlaybackMode(Context context, String requestedMode) {
        context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE).edit().putString(VDO_PLAYING_PLAYBACK_MODE, requestedMode).apply();
    }

    public PlaybackSettings(VdoPlayerSetting.Builder builder) {
        this.playbackMode = builder.vdoPlaybackMode;
        this.downloadLocation = builder.downloadLocation;
        this.bufferGoalMs = builder.maxBufferMs;
    }

    /**
     * Each value uses its own editor and apply; the location and buffer goal keys are literal
     * strings, and a null playbackMode would throw NullPointerException in toString.
     */
    protected void savePreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putString("VDO_DOWNLOAD_LOCATION", downloadLocation).apply();
        sp.edit().putString(
                VDO_REQUESTED_PLAYBACK_MODE, playbackMode.toString())
                .apply();
        sp.edit().putInt("BUFFERING_GOAL_MS", this.bufferGoalMs).apply();
    }

}
