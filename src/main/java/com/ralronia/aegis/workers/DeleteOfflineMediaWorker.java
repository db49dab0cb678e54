/*
 * Deletes one offline media item, named by the "media_id" input, first from the download manager
 * and then from CacheStore. When the store has no entry for it, the worker asks WorkManager to
 * retry later instead of succeeding.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {

    private final String mediaId;

    public DeleteOfflineMediaWorker(Context context, WorkerParameters params) {
        super(context, params);
        Data data = params.getInputData();
        // Null when the request carried no "media_id" value.
        mediaId = data.getString("media_id");
    }

    @Override
    public Result doWork() {
        CacheStore cacheStore = CacheStore.getInstance(getApplicationContext());
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());

        if (cacheStore.exists(mediaId)) {
            downloadManager.remove(mediaId);
            cacheStore.delete(mediaId);
            return Result.success();
        } else {
            return Result.retry();
        }
    }
}
