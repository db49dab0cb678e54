package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RalroniaPlayer represent the player object that will be loading video and controls its playback
 * and behaviour.
 * The player object should be released after completing the playback, or when it is not in use.
 */

public interface VdoPlayer {

    /**
     * Player is idle, the initial state or is released or it throws error.
     */
    int STATE_IDLE = 1;

    /**
     * Player is loaded and is performing some operation like loading, seeking.
     * Player should buffer enough data before being ready.
     */
    int STATE_BUFFERING = 2;
    /**
     * Loaded and can immediately play from current position.
     */
    int STATE_READY = 3;
    /**
     * Media is finished, {@link PlaybackEventListener#onMediaEnded(VdoInitParams)}
     * should be handled appropriately by user.
     */
    int STATE_ENDED = 4;

    /**
     * Timeline Change reason
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TimelineChangeReason {
    }

    /**
     * Timeline changed as a result of {@link VdoPlayer#load(VdoInitParams)}}
     */
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    /**
     * Timeline changed as a result of a source info (like duration) update.
     */
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    /**
     * Key for getting the seconds covered by user for caluculating the analytics.
     * @see #getPlaybackProperty(String)
     */
    String TOTAL_COVERED = "totalCovered";
    /**
     * Key for getting the seconds user has played for caluculating the analytics.
     * @see #getPlaybackProperty(String)
     */
    String TOTAL_PLAYED = "totalPlayed";

    /**
     * Load the player and start the playback according to the parameters provided.
     *
     * @param mediaInfo
     * medi info as passed by the server
     *
     * The listener will receive event callbacks for various actions
     */
    void load(VdoInitParams mediaInfo);

    /**
     * Get the current seek position in milliseconds from the start of the current window in the
     * media timeline.
     *
     * @return The offset in milliseconds.
     */
    long getCurrentTime();

    /**
     * Get duration of the current video
     *
     * @return duration in milliseconds
     */
    long getDuration();

    /**
     * Set the player state,
     *
     * @param playWhenReady played play state
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Get play when ready state
     *
     * @return true of play ready is set
     */
    boolean getPlayWhenReady();

    /**
     * Get current playback state
     *
     * @return playback state one of {@link #STATE_IDLE}, {@link #STATE_BUFFERING},
     * {@link #STATE_READY}, {@link #STATE_ENDED}
     */
    int getPlaybackState();

    /**
     * Get the duration of the video has been buffered till now.
     *
     * @return GetBufferedTime
     */

    long getBufferedTime();

    /**
     * Seek to required position in video.
     *
     * @param positionMs in milliseconds
     */
    void seekTo(long positionMs);

    /**
     * Seek to default position.
     */
    void seekToDefaultPosition();

    /**
     * Retry for last error.
     */
    void retry();

    /**
     * Set playback speed.
     *
     * @param speed new playback speed
     */
    void setPlaybackSpeed(float speed);

    /**
     * Check whether playback speed control is supported.
     *
     * @return true if supported
     */
    boolean isSpeedControlSupported();

    /**
     * Check whether video is adaptive or not.
     *
     * @return true if video is adaptive
     */
    boolean isAdaptive();

    /**
     * get current playback speed of the player
     *
     * @return playback speed
     */
    float getPlaybackSpeed();

    /**
     * Stop the player.
     */
    void stop();

    /**
     * Release the player idle state. {@link #load(VdoInitParams)} must be called to use it again.
     */
    void release();

    /**
     * Get the video metadata sent by server.
     *
     * @return current playing video metadata
     */
    MediaInfo getCurrentMedia();

    /**
     * Get the value of player setting provided from current configuration.
     * Use the value directly only if you know what you are doing.
     * Otherwise use the specific method like {@link #getPlaybackSpeed()} or {@link #seekTo}.
     *
     * @param type one of key from the documentation on particular media myst be the same
     * @return value of that key or null if key not found
     */
    Object getPlaybackProperty(String type);

    /**
     * Add playback event listener
     *
     * @param listener the event callback listener
     */
    void addPlaybackEventListener(PlaybackEventListener listener);

    /**
     * Remove playback event listener
     *
     * @param listener the event callback listener
     */
    void removePlaybackEventListener(PlaybackEventListener listener);

    /**
     * If your media is Live, use this function to get the offset form live edge.
     * Use this to keep user updated about the offset and stream decide whether to go live or not
     *
     * @return offset from the live edge.
     */
    long getCurrentLiveOffset();

    /**
     * Retrieve if the current loaded media is live or not.
     *
     * @return true if the current media is live, false otherwise
     */
    boolean isCurrentMediaItemLive();

    /**
     * Retrieve if the current loaded media is seekable or not.
     *
     * @return true if the media is seek
     */
    boolean isCurrentMediaItemSeekable();

    /**
     * Restore the player data.
     *
     * @param autoResumeCallback listener
     */
    void setAutoResumeCallback(AutoResumeCallback autoResumeCallback);

    /**
     * Gets the most recent timeline information.
     *
     * @return the latest timeline
     */
    VdoTimeLine getCurrentTimeline();

    /**
     * Gets the index in the timeline of the current medi
     *
     * @return media index in timeline
     */
    int getCurrentMediaItemIndex();

    /**
     * If the current windows of the timeline is dynamic or not, this would be true if window of
     * timeline is truly lying in past and future
     *
     * @return true if the current windows is dynamic
     */
    boolean isCurrentWindowDynamic();

    /**
     * Gets track info of all the available tracks
     *
     * @return Array of available media tracks
     */
    Track[] getAvailableTracks();

    /**
     * Gets track info of all the currently selected Tracks
     *
     * @return Array of available media tracks
     */
    Track[] getSelectedTracks();

    /**
     * Set Tracks that has to be played.
     *
     * @param trackList Tracks that has to be played
     */
    void setSelectedTracks(Track[] trackList);

    /**
     * Gets the player options that was used in {@link #load(VdoInitParams)} method
     * @return playerOptions
     */
    PlayerOption getPlayerOptions();

    /**
     * Search in vtt subtitle if selected.
     *
     * @param searchTerm    term to search in vtt file
     * @param searchCallback to get callback for query result
     */
    void searchInSelectedSubtitle(String searchTerm, SubtitleSearchListener searchCallback);

    //region PlaybackEventListener
    /**
     * A listener for events related to playback. The same instance can be
     * attached to multiple {@link VdoPlayer} objects simultaneously, and never
     * removed once attached. If a single instance is to listen for events from
     * multiple {@link VdoPlayer} objects then it must distinguish
     * them by matching the {@link VdoInitParams} parameters in received
     * callbacks.
     */
    interface PlaybackEventListener {
        /**
         * invoked when the player is loading the provided media
         *
         * @param mediaInfo current media to be loaded
         * @see VdoInitParams
         */
        void onLoading(VdoInitParams mediaInfo);

        /**
         * invoked when the player loads the media and its metadata becomes available
         *
         * @param mediaInfo current media loaded
         */
        void onLoaded(VdoInitParams mediaInfo);

        /**
         * invoked when an error occurs in media loading
         *
         * @param mediaInfo current media user tried to load
         * @param error      error description
         */
        void onLoadError(VdoInitParams mediaInfo, ErrorDescription error);

        /**
         * invoked when some error occurs during playback
         *
         * @param mediaInfo current media playing
         * @param error      error description
         */
        void onError(VdoInitParams mediaInfo, ErrorDescription error);

        /**
         * invoked when the player is playing the media
         *
         * @param currentPosition current position of video being played
         */
        void onProgress(long currentPosition);

        /**
         * invoked when player is seeking to another index
         *
         * @param offset offset to where seek is happening
         */
        void onSeekTo(long offset);

        /**
         * invoked when media has ended
         *
         * @param mediaInfo current media info that ended
         */
        void onMediaEnded(VdoInitParams mediaInfo);

        /**
         * invoked when playback state changes
         *
         * @param playWhenReady if the player will play when it is ready
         * @param playerState    current state of the player {@link #STATE_BUFFERING}, {@link #STATE_IDLE},
         *                       {@link #STATE_READY}, {@link #STATE_ENDED}
         */
        void onPlayerStateChanged(boolean playWhenReady, int playerState);

        /**
         * invoked when the player is buffering the media to given position
         *
         * @param bufferedTime buffered position
         */
        void onBufferUpdate(long bufferedTime);

        /**
         * called when meta data is loaded
         *
         * @param metadata loaded player options
         */
        void onMetaDataLoaded(PlayerOption metadata);

        /**
         * invoked when the state of the timeline used by the player is updated
         *
         * @param timeline a newer timeline
         * @param reason   reason for timeline change
         *                 Called whenever the timeline has changed, either as a result of a
         *                 {@link VdoPlayer#load(VdoInitParams)} or a dynamic update
         *                 introduced by the current media.
         * @see VdoTimeLine
         */
        void onTimelineChanged(VdoTimeLine timeline, @TimelineChangeReason int reason);

        /**
         * invoked when available and selected tracks change
         *
         * @param availableTracks new list of tracks availability
         * @param selectedTracks  new list of selected tracks
         */
        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        /**
         * invoked when player playback speed changes
         *
         * @param playbackSpeed new playback speed
         */
        void onPlaybackSpeedChanged(float playbackSpeed);

    }
    // endregion
}
