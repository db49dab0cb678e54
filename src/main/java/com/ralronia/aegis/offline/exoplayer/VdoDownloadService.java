/*
 * Runs the media3 download service for the app's downloads. getDownloadManager takes the shared
 * manager from DownloadUtil and attaches a listener that posts a separate notification when a
 * download completes or fails. getForegroundNotification turns the current downloads into
 * DownloadStatus values and asks the same notification helper for one ongoing progress
 * notification. On API 21 and above a PlatformScheduler is returned, so media3 can restart the
 * service when download requirements are met again.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class VdoDownloadService extends DownloadService {
    public VdoDownloadService() {
        // The foreground notification id is 1 however the service is started: the scheduler and
        // media3 restart it as a foreground service, which must then show this notification (in
        // media3 an id of 0 means none). The per-download notifications start at 2, so they do
        // not clash with this id.
        super(1, DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "download_channel", R.string.exo_download_notification_channel_name, 0);
    }

    /**
     * Takes the manager shared through DownloadUtil and adds a notification listener before
     * handing the manager to media3. The listener is added on every call, and each listener keeps
     * its own id counter starting at 2.
     */
    @Override // androidx.media3.exoplayer.offline.DownloadService
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = DownloadUtil.getDownloadManager(this);
        VdoDownloadNotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(this);
        downloadManager.addListener(new DownloadNotificationListener(this, notificationHelper, 2));
        return downloadManager;
    }

    /**
     * PlatformScheduler is built on JobScheduler, which exists from API 21. Below that, null is
     * returned and media3 runs with no scheduler, so the service is not restarted by the system
     * when requirements are met again. The 1 is the job id of the scheduled job.
     */
    @Override // androidx.media3.exoplayer.offline.DownloadService
    protected PlatformScheduler getScheduler() {
        if (Util.SDK_INT >= 21) {
            return new PlatformScheduler(this, 1);
        }
        return null;
    }

    /**
     * Each Download is converted to a DownloadStatus in list order, and the helper builds a single
     * progress notification from the whole list. An empty list is passed through as it is.
     */
    @Override // androidx.media3.exoplayer.offline.DownloadService
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        List<DownloadStatus> dlStatuses = new ArrayList<>();
        for (Download download : downloads) {
            dlStatuses.add(DownloadStatus.getDownloadStatus(download));
        }
        return DownloadUtil.getNotificationHelper(this).buildProgressNotification(this, dlStatuses);
    }

    /**
     * Reacts only to downloads that reach STATE_COMPLETED or STATE_FAILED, posting one standalone
     * notification for each.
     */
    private static final class DownloadNotificationListener implements DownloadManager.Listener {
        private final Context context;
        private final VdoDownloadNotificationHelper notificationHelper;
        /**
         * Id for the next posted notification. It only grows, so each completed or failed download
         * gets its own notification instead of replacing an earlier one. The count lives only as
         * long as this listener.
         */
        private int nextNotificationId;

        public DownloadNotificationListener(Context context, VdoDownloadNotificationHelper notificationHelper, int nextNotificationId) {
            // The application context is kept rather than the service, so the listener does not
            // hold on to the service instance.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = nextNotificationId;
        }

        @Override // androidx.media3.exoplayer.offline.DownloadManager.Listener
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            DownloadStatus dlStatus = DownloadStatus.getDownloadStatus(download);
            int state = download.state;
            if (state == Download.STATE_COMPLETED) {
                notification = this.notificationHelper.buildDownloadCompletedNotification(this.context, dlStatus);
            } else if (state != Download.STATE_FAILED) {
                // Queued, downloading, stopped, removing and restarting states post nothing here;
                // the foreground notification covers them.
                return;
            } else {
                notification = this.notificationHelper.buildDownloadFailedNotification(this.context, dlStatus);
            }
            // With a start value of 2, the first finished download is posted with id 2 and the
            // counter moves to 3 for the next one.
            int notificationId = this.nextNotificationId;
            this.nextNotificationId = notificationId + 1;
            NotificationUtil.setNotification(this.context, notificationId, notification);
        }
    }
}
