/*
 * Turns ExoPlayer player and analytics callbacks into records on the current AnalyticsSession and
 * into local broadcasts. The first READY state for an item calls startTracking, which starts four
 * self-rescheduling tasks on a main-looper handler: coverage counting every 500 ms, a JSON
 * heartbeat every 15 s, position saving to CacheStore every 5 s, and playback stats every five
 * minutes. onMediaItemTransition resets the ready and duration flags and swaps sessions through
 * updateSession. The tasks and callbacks share the session, mediaItem, coverage counters and the
 * quality info fed by the receiver. destroy undoes the constructor's receiver registration, ends
 * and removes the session, and removes pending tasks.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlaybackStats;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.mediainfo.MediaItemInfo;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.session.PlaybackSessionManager;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * A class to perform tracking of playback events and generate reports.
 */
public class PlaybackEventTracker implements Player.Listener, AnalyticsListener,
        PlaybackStatsListener.Callback, Handler.Callback {

    /**
     * Interval in millis for which periodic reports are posted to the same session.
     */
    private static final long DEFAULT_REPORT_INTERVAL = 15000;

    /**
     * Interval in millis between saves of the playback position to the cache store.
     */
    private static final long DEFAULT_POSITION_INTERVAL = 5000;

    /**
     * Interval in millis for which coverage stats are calculated.
     */
    private static final long DEFAULT_COVERAGE_INTERVAL = 500;

    /**
     * Bound to the main looper, so every posted task runs on the main thread whichever thread
     * built the tracker; handleMessage consumes nothing, so only posted runnables do work.
     */
    final Handler handler;

    /**
     * Receives all records; it is set only by updateSession with a non-null item, and most
     * recording paths skip their work while it is null.
     */
    private AnalyticsSession session = null;

    /**
     * Item whose position the position task saves and whose download usage releaseMedia gives
     * back.
     */
    private MediaItem mediaItem = null;

    // local member references
    private final ExoPlayer player;
    /**
     * Source of the accumulated PlaybackStats read by the five-minute task and by endSession; the
     * constructor attaches it to the player.
     */
    private final PlaybackStatsListener statsListener;


    /**
     * totalPlayed counts ticks where the position advanced by exactly one second, totalCovered
     * counts distinct seconds reached at least once, and lastPlayedSecond is the second seen on
     * the previous tick; startCoverage resets all three.
     */
    private long totalPlayed = 0, totalCovered = 0, lastPlayedSecond = 0;
    /**
     * One counter per whole second of the duration; it stays empty when the duration is unknown,
     * not positive, or three hours or more, and then no second counts as covered.
     */
    private int[] secondCoverage = new int[0];
    /**
     * hasDuration stops startTracking from restarting the tasks once a known duration was seen;
     * isReady feeds the player state in reports; both are cleared on item change and on IDLE after
     * an earlier state.
     */
    private boolean hasDuration = false, isReady = false;

    /**
     * Last state seen by onPlaybackStateChanged, -1 before the first call; used to detect when
     * buffering starts and ends.
     */
    int playbackState = -1;

    final private CacheStore cacheStore;


    /**
     * Set from "action_playback_data" broadcasts and passed to VdoUtils.getQualityLabel when a
     * report is built.
     */
    private boolean isAdaptivePlayback;

    private Set availableBitrates;
    /**
     * Periodic task for capturing playback coverage snapshot, invoked every
     * {@link #DEFAULT_COVERAGE_INTERVAL} ms.
     */
    private Runnable coverageTask = new Runnable() {
        @Override
        public void run() {

            long positionMs = player.getCurrentPosition();

            // Truncates to whole seconds, e.g. a position of 4,900 ms gives index 4.
            long index = (int) TimeUnit.MILLISECONDS.toSeconds(positionMs);

            try {
                // Counts only a step of exactly one second from the previous tick. At 500 ms per
                // tick, steady play usually sees each second twice; ticks at 4, 4, 5 raise
                // totalPlayed once, at 5. A seek from 4 to 30 counts nothing, and the following 31
                // counts again.
                if (index == (lastPlayedSecond + 1)) {
                    totalPlayed++;

                    // Seconds beyond the array (unknown or long duration) still raise totalPlayed
                    // but add no coverage and nothing to the session.
                    if (index < secondCoverage.length) {

                        // The first visit to a second raises totalCovered; replays only raise that
                        // second's counter, so totalPlayed can exceed totalCovered.
                        if (secondCoverage[(int) index] == 0) {
                            secondCoverage[(int) index] = 1;
                            totalCovered++;
                        } else {
                            secondCoverage[(int) index]++;
                        }

                        if (index > 0 && session != null) {
                            session.recordPlayedSecond((int) index);
                        }
                    }
                }
            }catch(RuntimeException e){
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally {
                // Updated in finally, so a failure still moves the baseline and the next tick
                // compares against this second.
                lastPlayedSecond = index;
            }
                // Totals are broadcast on every tick, whether or not they changed.
                Intent coverageIntent = new Intent("action_vdo_tc_tp");
                coverageIntent.putExtra("vdo_total_played", totalPlayed);
                coverageIntent.putExtra("vdo_total_covered", totalCovered);
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(coverageIntent);

                // Reschedules itself; startCoverage removes a pending post before posting, so one
                // chain runs at a time.
                handler.postDelayed(coverageTask, DEFAULT_COVERAGE_INTERVAL);

        }
    };

    /**
     * Periodic task to generate player report and record it to current session
     */
    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            try {

                // A report is built only while a session exists; any failure is logged and the
                // finally block still schedules the next beat.
                if (session != null) {
                    String jsonReport = buildReport();

                    session.recordBeat(jsonReport);
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally
                {
                    handler.postDelayed(reportTask, DEFAULT_REPORT_INTERVAL);
                }
        }
    };

    /**
     * Periodic task saving the current playback position of the media item
     */
    private Runnable positionTask = new Runnable() {
        @Override
        public void run() {

            // Each early return here ends this chain; it restarts only when startTracking calls
            // schedulePositionUpdates again.
            if(player==null || mediaItem == null){
                return;
            }

               MediaItemInfo mi = VdoUtils.getPlaybackInfo(mediaItem);

                if (mi == null) {
                    return;
                }

                   long currentPosition = player.getCurrentPosition();

                // A clipped item's position is made absolute by adding the clip start, e.g. a clip
                // starting at 60,000 ms with the player at 5,000 ms saves 65,000.
                if(mi.getClipInfo().clipped){
                 currentPosition = mi.getClipInfo().startTimeMs + player.getCurrentPosition();
                }

                // Only positions in the middle part of the video are saved; the player position and
                // duration are both relative to the clip.
                if (VdoUtils.isInMiddleSegment(player.getCurrentPosition(), player.getDuration())) {
                        // Stored as a decimal string keyed by the item's mediaId.
                        cacheStore.savePosition(mediaItem.mediaId, String.format("%s", currentPosition));
                    }

                    // Downloaded items refresh their usage with false on each pass; releaseMedia
                    // passes true when the item is left.
                    if (mi.isDownloaded()) {
                        cacheStore.updateUsage(mi.getDownloadId(), false);
                    }

            handler.postDelayed(positionTask, DEFAULT_POSITION_INTERVAL);

        }
    };

    /**
     * Receiver for connection data info
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each intent updates one field; when both extras are present, only the adaptive flag
            // is taken.
            if(intent != null && intent.getExtras() != null){
                if(intent.getExtras().containsKey("is_adaptive_playback")) {
                      isAdaptivePlayback = intent.getBooleanExtra("is_adaptive_playback", false);
                }
                else if(intent.getExtras().containsKey("available_bitrate_set")){
                    availableBitrates = (Set)intent.getSerializableExtra("available_bitrate_set");
                }
            }
        }
    };

    /**
     * Task for capturing playback stats every 5 minutes
     */
    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs every five minutes while tracking; a JSONException is logged and the task
                // is still rescheduled.
                if (session != null && statsListener != null) {
                    AnalyticsHelper.recordPlaybackStats(session, statsListener.getPlaybackStats());
                }
            }catch(JSONException e){
                VdoUtils.logError(TAG, e.getMessage());
            }
            handler.postDelayed(statsTask, 5 * 60 * 1000);
        }
    };


    // context ref for broadcast messages
    private Context context = null;

    /**
     * Attaches the stats listener to a non-null player and registers for "action_playback_data"
     * broadcasts; destroy is the counterpart that unregisters the receiver and stops the tasks.
     */
    public PlaybackEventTracker(Context context, ExoPlayer player, CacheStore cacheStore,
                         PlaybackStatsListener playbackStatsListener) {

        this.context = context;
        this.player = player;
        this.statsListener = playbackStatsListener;

        this.cacheStore = cacheStore;
        if(player != null) {
            player.addAnalyticsListener(playbackStatsListener);
        }
        handler = new Handler(Looper.getMainLooper(), this);
        IntentFilter dataFilter = new IntentFilter("action_playback_data");

        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, dataFilter);

    }


    private static final String TAG = "VdoServiceSM";

    /**
     * Nothing is done here; stats are pulled from the listener by statsTask and endSession
     * instead.
     */
    @Override
    public void onPlaybackStatsReady(EventTime eventTime, PlaybackStats playbackStats) {
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializedTimestampMs, long initializationDurationMs) {
        // Decoder names are recorded only once a session exists; an earlier initialisation is not
        // recorded later.
        if (session == null)
            return;
        try {
            AnalyticsHelper.recordAudioDecoder(session, decoderName);
            VdoUtils.logInfo("acdc", decoderName);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Each DRM callback records a fixed label to the session and records nothing without one.
     */
    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysLoaded(eventTime);

        if (session == null)
            return;
        AnalyticsHelper.recordDrmEvent(session, "Key Loaded");
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRemoved(eventTime);

        if (session == null)
            return;
        AnalyticsHelper.recordDrmEvent(session, "Keys Removed");
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRestored(eventTime);

        if (session == null)
            return;
        AnalyticsHelper.recordDrmEvent(session, "Key Restored");
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime, state);

        if (session == null)
            return;
        AnalyticsHelper.recordDrmEvent(session, "Session Acquired");
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        AnalyticsListener.super.onDrmSessionManagerError(eventTime, error);

        if (session == null)
            return;
        AnalyticsHelper.recordDrmEvent(session, "Session Manager Error");
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionReleased(eventTime);

        if (session == null)
            return;

        AnalyticsHelper.recordDrmEvent(session, "Session Released");

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);

        // Every change is recorded as "play" or "pause", without checking for a session here.
        String event = isPlaying ? "play" : "pause";
        AnalyticsHelper.recordPlayerEvent(session, event);
    }


    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
        // Load callbacks record nothing.
        AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error,
                            boolean wasCanceled) {
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);

        // Cleared so the next READY for the new item restarts tracking and rebuilds coverage for
        // its duration.
        hasDuration = false;
        isReady = false;

        // The outgoing item is reported closed to the cache store unless its id is empty.
        if (this.mediaItem != null) {

            if (!this.mediaItem.mediaId.isEmpty()) {
                cacheStore.onMediaClosed(this.mediaItem.mediaId);
            }

        }

        // A null item ends the session with a final report; updateSession then does nothing, so
        // session and mediaItem keep their old values.
        if(mediaItem==null) {
            endSession();
        }

        updateSession(mediaItem);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {

        Player.Listener.super.onPlaybackStateChanged(playbackState);

        switch (playbackState) {
            case Player.STATE_IDLE:
                // Only an IDLE after some earlier state clears the flags; the first IDLE before
                // any other state leaves them.
                if ((this.playbackState != -1)) {
                    hasDuration = false;
                    isReady = false;
                }
                break;
            case Player.STATE_ENDED:
                AnalyticsHelper.recordPlayerEvent(session, "videoEnded");
                break;
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_READY:

                isReady = true;
                // Called on every READY, but startTracking returns at once after a known duration
                // was seen.
                startTracking();

                break;
        }

        // Buffering edges come from comparing with the previous state: READY to BUFFERING records
        // true, BUFFERING to READY records false, BUFFERING to BUFFERING records nothing.
        if (this.playbackState != Player.STATE_BUFFERING &&
                playbackState == Player.STATE_BUFFERING) {
            AnalyticsHelper.recordBuffering(session,true);
        }
        if (this.playbackState == Player.STATE_BUFFERING &&
                playbackState != Player.STATE_BUFFERING) {
            AnalyticsHelper.recordBuffering(session,false);
        }
        this.playbackState = playbackState;
    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {
        Player.Listener.super.onPlayerError(playbackException);

        // Errors are forwarded as a local broadcast carrying the exception; nothing is recorded to
        // the session here.
        Intent vdoExceptionIntent = new Intent("action_vdo_playback_exception");
        vdoExceptionIntent.putExtra("vdo_playback_exception", playbackException);
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(vdoExceptionIntent);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializedTimestampMs, long initializationDurationMs) {
        if (session == null)
            return;
        try {
            AnalyticsHelper.recordVideoDecoder(session, decoderName);
            VdoUtils.logInfo("vcdc", decoderName);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);

        VdoUtils.logInfo(TAG, String.format(Locale.US, "size: %d x %d (pr %f)", videoSize.width,
                videoSize.height, videoSize.pixelWidthHeightRatio));

        try {
            // Records the decoded size and pixel aspect ratio; failures are only logged.
            AnalyticsHelper.recordVideoSize(session, videoSize.width, videoSize.height,
                    videoSize.pixelWidthHeightRatio);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Clears the task and context references; callbacks already posted to the handler are not
     * removed here.
     */
    public void release() {
        // null task objects to release them from MessageQueue
        coverageTask = null;
        reportTask = null;
        positionTask = null;

        // null video ref
        context = null;
    }

    private void startTracking() {
        // While the duration is still unset, each READY restarts coverage, the heartbeat and the
        // position chain; after hasDuration is set, later READY states do nothing.
        if (hasDuration) { // do nothing
            return;
        }

        // Read before startCoverage, which reads it again to size the coverage array.
        long duration = player.getDuration();

        if (duration != C.TIME_UNSET) {
            hasDuration = true;
        }

        startCoverage();
        sendReport();

        schedulePositionUpdates();

        // An earlier post is removed first, so repeated ready states keep one stats task.
        handler.removeCallbacks(statsTask);
        handler.postDelayed(statsTask, 5 * 60 * 1000);

    }

    private String buildReport() throws JSONException {
        AnalyticsSession session = this.session;

        // Milliseconds buffered ahead of the playhead, clamped to zero if the buffered position is
        // behind.
        long bufferedTime = player == null ? 0 : (player.getBufferedPosition() - player.getCurrentPosition());

        if (bufferedTime < 0) {
            bufferedTime = 0;
        }

        int currentSec = player == null ? 0 : (int) (player.getCurrentPosition() / 1000L);
        int bufferSec = (int) (bufferedTime / 1000L);
        // Without a player a fixed state code is used; otherwise AnalyticsHelper derives it from
        // readiness, playback state and play-when-ready.
        int playbackState = player == null ? 3
                : AnalyticsHelper.getPlayerState(isReady,player.getPlaybackState(), player.getPlayWhenReady());

        // Speed is always reported as 1.0; the player's playback parameters are not read.
        double currentSpeed = 1.0;

        boolean isBuffering;
        if( player == null) {
            isBuffering = false;
        }else{
            isBuffering = player.getPlaybackState() == Player.STATE_BUFFERING;
        }


        // Arguments are positional, so their order must match buildEventJson's parameter list; the
        // session's elapsed time is 0 when there is no session.
        return AnalyticsSession.buildEventJson(
                (session == null) ? 0 : session.getElapsedMillis(),
                currentSec,
                bufferSec,
                playbackState,
                (int) totalPlayed,
                (int) totalCovered,
                currentSpeed,
                isBuffering,
                false,
                0,
                0,
                true,
                true,
                true,
                VdoUtils.getQualityLabel(isAdaptivePlayback,availableBitrates,player.getVideoFormat()),
                player.getVideoFormat() != null ? player.getVideoFormat().bitrate : 0,
                VdoUtils.getSelectedLanguage(player.getCurrentTracks())
        ).toString();
    }

    private void sendReport() {
        // Removes a pending beat and posts one at once, so the 15 s cadence restarts from now.
        handler.removeCallbacks(reportTask);
        handler.post(reportTask);
    }

    private void startCoverage() {
        handler.removeCallbacks(coverageTask);

        long duration = player.getDuration();

        // Unknown durations are negative and fail this test. Example: 125,400 ms gives 125 slots
        // for seconds 0 to 124.
        boolean validDuration = duration > 0 && duration < TimeUnit.HOURS.toMillis(3);

        int arrSize = 0;

        if (validDuration) {
            arrSize = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
        }

        secondCoverage = new int[arrSize];
        Arrays.fill(secondCoverage, 0);

        // Counters restart so totals describe only the current item.
        lastPlayedSecond = 0;
        totalPlayed = 0;
        totalCovered = 0;

        handler.post(coverageTask);

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves messages unhandled by this callback.
        return false;
    }

    /**
     * Switches sessions only when the manager returns a different one; the old session is removed
     * and the previous download's usage released first. The item is always taken as current.
     */
    void updateSession(MediaItem mediaItem) {
        // A null item changes nothing here.
        if (mediaItem != null) {
            MediaItemInfo mi = VdoUtils.getPlaybackInfo(mediaItem);
            // The downloaded flag goes to the manager with the mediaId; getting the same session
            // back means no switch.
            AnalyticsSession session = PlaybackSessionManager.getInstance()
                    .getSession(mediaItem.mediaId, mi != null && mi.isDownloaded());

            if (this.session != session) {
                // The previous item's download usage is released before its session is removed and
                // replaced.
                releaseMedia(this.mediaItem); // release last mediaItem
                if (this.session != null) {
                    PlaybackSessionManager.getInstance().removeSessions(this.session);
                }
                this.session = session;
            }
            // The position task saves the current item's position, with or without a session.
            this.mediaItem = mediaItem;
        }
    }

    /**
     * Records final stats, a "stop" event and a last beat; it neither clears nor removes the
     * session, which destroy and updateSession do.
     */
    public void endSession() {
        try {
            if (session != null) {
                if(statsListener != null) {
                    AnalyticsHelper.recordPlaybackStats(session, statsListener.getPlaybackStats());
                }
                AnalyticsHelper.recordPlayerEvent(session, "stop");
                session.recordBeat(buildReport());
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void releaseMedia(MediaItem mediaItem) {
        // Only items with a local configuration that resolve to downloaded info release usage,
        // passing true.
        if (mediaItem != null && mediaItem.localConfiguration != null) {
            MediaItemInfo downloadMediaInfo = VdoUtils.getPlaybackInfo(mediaItem);
            if (downloadMediaInfo != null && downloadMediaInfo.isDownloaded()) {
                cacheStore.updateUsage(downloadMediaInfo.getDownloadId(), true);
            }
        }
    }

    /**
     * Unregisters the receiver first, using the context given at construction.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .unregisterReceiver(dataReceiver);

        handler.removeCallbacks(statsTask);

        // The session gets its final records before it is removed from the manager and cleared.
        if (session != null) {
            endSession();
            PlaybackSessionManager.getInstance().removeSessions(session);
            session = null;
        }

        releaseMedia(mediaItem);

        // Removing the three repeating tasks stops their self-rescheduling chains.
        handler.removeCallbacks(coverageTask);
        handler.removeCallbacks(reportTask);
        handler.removeCallbacks(positionTask);

    }

    private void schedulePositionUpdates(){
        // The first save comes five seconds after tracking starts, not at once.
        handler.removeCallbacks(positionTask);
        handler.postDelayed(positionTask, DEFAULT_POSITION_INTERVAL);
    }
}
