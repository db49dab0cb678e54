package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.download2.DownloadOptions2;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Downloads media for offline playback: enqueues downloads in VdoDownloadService, reports their
 * progress to {@link EventListener}s, lists, stops, resumes and removes them.
 */
@Keep
public final class VdoDownloadManager {
    private static final String TAG = "VdoDownloadManager";

    /**
     * Holds only the application context, so this singleton does not keep an activity alive.
     */
    private static VdoDownloadManager instance;

    private final Context context;
    private final DownloadTracker tracker;
    /**
     * A set, so adding a listener twice has no effect. Iterating a snapshot lets listeners add or
     * remove themselves while events are delivered.
     */
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Download events; the status values are those of {@link DownloadStatus#status}.
     */
    @Keep
    public interface EventListener {
        void onQueued(String mediaId, DownloadStatus downloadStatus);

        void onChanged(String mediaId, DownloadStatus downloadStatus);

        void onDeleted(String mediaId);

        void onCompleted(String mediaId, DownloadStatus downloadStatus);

        void onFailed(String mediaId, DownloadStatus downloadStatus);
    }

    @Keep
    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> statusList);
    }

    /**
     * Filter of {@link #query} and {@link #getSavedMediaItems}; no filter lists every download.
     */
    @Keep
    public static final class Query {
        private String[] mediaIds;

        public Query setFilterByMediaId(String... mediaIds) {
            this.mediaIds = mediaIds;
            return this;
        }
    }

    private VdoDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.tracker = DownloadUtil.getDownloadTracker(this.context);
    }

    /**
     * Synchronized so that racing first calls create one instance; later calls ignore their
     * context.
     */
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new VdoDownloadManager(context);
        }
        return instance;
    }

    /**
     * The tracker is listened to only while this manager has listeners, since listening polls the
     * running downloads every second.
     */
    public void addEventListener(@NonNull EventListener listener) {
        listeners.add(listener);
        tracker.addListener(trackerListener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
        // The tracker listener is dropped only when the last event listener goes.
        if (listeners.isEmpty()) {
            tracker.removeListener(trackerListener);
        }
    }

    /**
     * Downloads the selected tracks with an offline licence for protected media.
     */
    public void enqueueV2(@NonNull DownloadRequest request) {
        startDownload(request, true);
    }

    /**
     * Downloads the selected tracks without fetching a licence; the download is marked saved
     * offline.
     */
    public void saveOffline(@NonNull DownloadRequest request) {
        startDownload(request, false);
    }

    private void startDownload(DownloadRequest request, boolean useDrm) {
        // The options must be DownloadOptions2; any other DownloadOptions throws
        // ClassCastException here.
        DownloadOptions2 options = (DownloadOptions2) request.downloadSelections.downloadOptions;
        // The media is always requested as DASH (MPD), whatever the manifest URL looks like.
        MediaItem item = new MediaItem.Builder()
                .setMediaId(options.mediaId)
                .setUri(options.manifestUrl)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .build();
        tracker.startDownload(item, DownloadUtil.createRenderersFactory(context), request, useDrm);
    }

    /** Lists the downloads, saved offline or not. */
    public void query(@NonNull Query query, @NonNull QueryResultListener listener) {
        // The result is delivered before this returns, on the caller's thread.
        listener.onQueryResult(tracker.getStatuses(query.mediaIds, null));
    }

    /** Lists the downloads saved offline. */
    public void getSavedMediaItems(@NonNull Query query, @NonNull QueryResultListener listener) {
        listener.onQueryResult(tracker.getOfflineStatuses(query.mediaIds, null, true));
    }

    public void stop(@NonNull String... mediaIds) {
        // An empty argument list does nothing; each id is stopped on its own.
        for (String mediaId : mediaIds) {
            tracker.setStopReason(mediaId);
        }
    }

    public void resume(@NonNull String... mediaIds) {
        for (String mediaId : mediaIds) {
            tracker.clearStopReason(mediaId);
        }
    }

    /**
     * Removes the downloads and their files. A media that is being played (its deletion entry
     * blocks deletion) is removed later by DeleteOfflineMediaWorker, once it is released.
     */
    public void remove(@NonNull String... mediaIds) {
        for (String mediaId : mediaIds) {
            if (CacheStore.getInstance(context).isInUse(mediaId)) {
                // The unique name "delete_<id>" with KEEP means repeated removes of a playing
                // media queue one worker. Example: removing "abc" twice gives one "delete_abc"
                // job.
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                        .setInputData(new Data.Builder().putString("media_id", mediaId).build())
                        .build();
                WorkManager.getInstance(context)
                        .enqueueUniqueWork("delete_" + mediaId, ExistingWorkPolicy.KEEP, work);
                continue;
            }
            try {
                tracker.removeDownload(mediaId);
            } catch (IOException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * An unknown media counts as expired; a download saved offline holds no licence and never
     * expires. Blocks while the licence is read, so call it off the main thread.
     */
    public boolean isExpired(@NonNull String mediaId) {
        List<DownloadStatus> statuses = tracker.getStatuses(new String[]{mediaId}, null);
        if (statuses.isEmpty()) {
            return true;
        }
        DownloadStatus status = statuses.get(0);
        // isSavedOffline is checked first, so the licence is never read for a saved-offline
        // download.
        return !status.isSavedOffline && status.isExpired(context);
    }

    private final DownloadTracker.DownloadListener trackerListener = new DownloadTracker.DownloadListener() {
        @Override
        public void onStatusChanged(@NonNull DownloadStatus status) {
            // reported when a download has been removed
            for (EventListener listener : listeners) {
                listener.onDeleted(status.mediaInfo.mediaId);
            }
        }

        @Override
        public void onStatusChangedWithError(@NonNull DownloadStatus status, Exception finalException) {
            String mediaId = status.mediaInfo.mediaId;
            for (EventListener listener : listeners) {
                // Each listener gets exactly one callback per change: 2 as queued, 5 as completed,
                // 6 as failed, and any other value as changed.
                switch (status.status) {
                    case 2:
                        listener.onQueued(mediaId, status);
                        break;
                    case 5:
                        listener.onCompleted(mediaId, status);
                        break;
                    case 6:
                        listener.onFailed(mediaId, status);
                        break;
                    default:
                        listener.onChanged(mediaId, status);
                }
            }
        }

        @Override
        public void onMediaIdsChanged(@NonNull Set<String> mediaIds) {
        }

        @Override
        public void onFailed(@NonNull String mediaId, @NonNull DownloadStatus status) {
            for (EventListener listener : listeners) {
                listener.onFailed(mediaId, status);
            }
        }
    };
}
