package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.playback.PlaybackSettings;

/**
 * Settings to control various aspects of a {@link VdoPlayer} instance
 * such as playback behaviour, download location and buffer size.
 */

public final class VdoPlayerSetting extends PlaybackSettings {

    /**
     * DEFAULT is the mode used when the builder never sets one.
     */
    public enum VdoPlaybackMode {
        /**
         * Default behaviour.
         */
        DEFAULT,
        /**
         * Continue playback when back is pressed.
         */

        CONTINUE_PLAYBACK_ON_BACK_PRESS,

        /**
         * Continue playback on app exit.
         */
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }


    /**
     * Copies the builder's fields after the superclass constructor runs; later changes to the
     * builder do not affect this object.
     */
    public VdoPlayerSetting(Builder builder) {
        super(builder);

        this.playbackMode = builder.vdoPlaybackMode;
        this.downloadLocation = builder.downloadLocation;
        this.bufferGoalMs = builder.maxBufferMs;

    }

    public void applySettings(Context context) {
        // Applying settings only persists them through savePreferences; the given context is
        // needed for that.
        savePreferences(context);
    }

    /**
     * Builder for constructing an {@link VdoPlayerSetting} parameter object.
     */
    public static final class Builder {
        public VdoPlaybackMode vdoPlaybackMode = VdoPlaybackMode.DEFAULT;
        public String downloadLocation;
        /**
         * Default buffer goal of 50000 ms, i.e. 50 seconds of media; copied into bufferGoalMs on
         * build.
         */
        public int maxBufferMs = 50000;

        public Builder() {
        }

        /**
         * Creates a builder initialised with the values of an existing setting.
         *
         * @param setting setting to copy values from
         */
        public Builder(VdoPlayerSetting setting) {
            // Reads the fields directly, so a builder made from a setting starts from all three of
            // its values, not the defaults.
            vdoPlaybackMode = setting.playbackMode;
            downloadLocation = setting.downloadLocation;
            maxBufferMs = setting.bufferGoalMs;
        }

        /**
         * Each call creates a new setting from the builder's current values, so one builder can
         * produce several settings.
         */
        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);

        }

        /**
         * Sets the {@link VdoPlayerSetting.VdoPlaybackMode} to be played with.
         *
         * @param playbackMode ie. {@link VdoPlayerSetting.VdoPlaybackMode#DEFAULT},
         *                     {@link VdoPlayerSetting.VdoPlaybackMode#CONTINUE_PLAYBACK_ON_BACK_PRESS}
         * @return this object
         */
        public Builder setPlaybackBehavior(VdoPlaybackMode playbackMode) {
            // A null mode is stored as given; no default is restored here.
            vdoPlaybackMode = playbackMode;
            return this;

        }

        /**
         * Change the download location in the internal storage of the file.
         *
         * @param downloadLocation path to file location where the downloaded vides should be saved
         * @return this object
         */
        public Builder setDownloadLocation(String downloadLocation) {
            this.downloadLocation = downloadLocation;
            return this;
        }

        /**
         * Modify the goal of maximum duration of video that is buffered.
         *
         * @param maxBufferMs buffer duration in milliseconds
         * @return this object
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }


    }
}
