package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.List;

/**
 * Builds the download notifications on the given channel: the ongoing progress notification of
 * VdoDownloadService, and one per download that completes or fails.
 */
public class VdoDownloadNotificationHelper {

    /**
     * The channel id is kept so the progress notification is built on the same channel as the
     * completed and failed ones.
     */
    private final String channelId;
    private final DownloadNotificationHelper helper;

    public VdoDownloadNotificationHelper(Context context, String channelId) {
        this.channelId = channelId;
        this.helper = new DownloadNotificationHelper(context, channelId);
    }

    /**
     * Progress is the mean percentage of the running downloads; it is indeterminate while none is
     * running or one has no known percentage.
     */
    public Notification buildProgressNotification(Context context, List<DownloadStatus> statuses) {
        int running = 0;
        int percentSum = 0;
        boolean unknown = false;
        for (DownloadStatus status : statuses) {
            // Only statuses equal to 3 count. Any other status adds neither to the count nor to
            // the sum.
            if (status.status != 3) {
                continue;
            }
            running++;
            // A download with an unset percent still counts as running but adds nothing to the
            // sum. The bar is indeterminate then anyway.
            if (status.downloadPercent == DownloadStatus.PERCENTAGE_UNSET) {
                unknown = true;
            } else {
                percentSum += status.downloadPercent;
            }
        }
        // Example: two running downloads at 40 and 70 give 110 / 2 = 55, and integer division
        // drops any fraction. With none running it stays 0, so there is no division by zero.
        int progress = running > 0 ? percentSum / running : 0;
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.vdo_ic_outline_save_offline_24)
                .setContentTitle(title(statuses.size() == 1 ? statuses.get(0) : null))
                .setProgress(100, progress, running == 0 || unknown)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Notification buildDownloadCompletedNotification(Context context, DownloadStatus status) {
        return helper.buildDownloadCompletedNotification(context,
                R.drawable.vdo_ic_outline_save_offline_24, null, title(status));
    }

    public Notification buildDownloadFailedNotification(Context context, DownloadStatus status) {
        return helper.buildDownloadFailedNotification(context,
                R.drawable.vdo_ic_outline_save_offline_24, null, title(status));
    }

    /** The request's notification title when it has one, else the media title. */
    private static String title(DownloadStatus status) {
        if (status == null) {
            return null;
        }
        // An empty display title falls back to the media title, the same as null.
        return status.displayTitle != null && !status.displayTitle.isEmpty()
                ? status.displayTitle : status.mediaInfo.title;
    }
}
