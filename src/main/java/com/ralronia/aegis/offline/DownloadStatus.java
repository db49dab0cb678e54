/*
 * Builds snapshots of offline media downloads, either through one factory per download state or
 * from a media3 Download whose request data holds a JSON object with title, poster, storage
 * folder, flags and a nested download spec. Static helpers read that same JSON for the DRM
 * security level and the scrub preview path, and translate between media3 download states and this
 * class's integer status codes (queued 2, downloading 3, stopped 4, completed 5, failed 6,
 * removing 7, restarting 8). The instance method isExpired looks the download up by media id and
 * asks a Widevine OfflineLicenseHelper how much license time is left. It tries the stored security
 * level first and the other level if a DRM session error occurs. Expiry checks hold the instance
 * monitor, so checks on the same object run one at a time.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.cache.PlayerUtils.DrmSecurityLevel;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.playback.LicenseSessionFactory;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@code DownloadStatus} represents a download status for an asset.
 */
@Keep
public final class DownloadStatus {
    /**
     * Used both as the log tag and as the HTTP user agent for license requests made by isExpired.
     */
    private static final String TAG = "DownloadStatus";

    /**
     * Value of a download percentage that is not known.
     * Used in {@link #downloadPercent}.
     */
    public static final int PERCENTAGE_UNSET = -1;

    /**
     * {@link MediaInfo} corresponding to this download
     */
    @NonNull
    @Keep
    public final MediaInfo mediaInfo;

    /**
     * Local storage folder of the download
     */
    @NonNull
    @Keep
    public final String localStorageFolder;

    /**
     * Current download status
     */
    @Keep
    public final int status;

    /**
     * Reason for current download status
     */
    @Keep
    public final int reason;

    /**
     * Description message of the reason for current download status
     * Set for failed downloads
     */
    @Nullable
    @Keep
    public final String reasonDescription;

    /**
     * The download total size
     */
    @Keep
    public final long totalSizeBytes;

    /**
     * The size downloaded so far
     */
    @Keep
    public final long bytesDownloaded;

    /**
     * Download completion percentage.
     * Will be {@link #PERCENTAGE_UNSET} when it cannot be calculated.
     */
    @Keep
    public final int downloadPercent;

    /**
     * Poster path of the download; "" when none is stored.
     */
    @Nullable
    @Keep
    public final String poster;

    /**
     * The download task creation timestamp
     */
    @Keep
    public final long creationTimestamp;

    /**
     * The download task last modification timestamp
     */
    @Keep
    public final long lastModifiedTimestamp;

    /**
     * A flag denoting whether the download is saved for offline playback
     */
    @Keep
    public boolean isSavedOffline;

    /**
     * The display title of the video.
     */
    @Nullable
    @Keep
    public final String displayTitle;

    /**
     * The display description of the video.
     */
    @Nullable
    @Keep
    public final String displayDescription;

    /**
     * No constructor or factory here sets this, so it is null until a caller assigns it.
     */
    @Nullable
    public Date lastPlayedAt;

    /**
     * Stores every argument as given, with no validation; the factories below and
     * getDownloadStatus are the usual entry points.
     */
    public DownloadStatus(@NonNull MediaInfo mediaInfo, @NonNull String localStorageFolder,
                          int status, int reason, @Nullable String reasonDescription,
                          long creationTimestamp, long lastModifiedTimestamp, long totalSizeBytes,
                          long bytesDownloaded, int downloadPercent, @Nullable String poster,
                          boolean isSavedOffline, @Nullable String displayTitle,
                          @Nullable String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalSizeBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.poster = poster;
        this.creationTimestamp = creationTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Pending status code 2, which getState maps to STATE_QUEUED. Nothing has been fetched yet, so
     * bytesDownloaded and downloadPercent are 0 and there is no poster or reason.
     */
    @NonNull
    public static DownloadStatus createForPending(@NonNull MediaInfo mediaInfo,
                                           @NonNull String localStorageFolder,
                                           long creationTimestamp, long lastModifiedTimestamp,
                                           long totalBytes, boolean isSavedForOffline) {
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/2,
            /*reason=*/-1,
            /*reasonDescription=*/null,
            /*creationTimestamp=*/creationTimestamp,
            /*lastModifiedTimestamp=*/lastModifiedTimestamp,
            /*totalSizeBytes=*/totalBytes,
            /*bytesDownloaded=*/0,
            /*downloadPercent=*/0,
            /*poster=*/null,
            /*isSavedOffline=*/isSavedForOffline,
            /*displayTitle=*/null,
            /*displayDescription=*/null
        );
    }

    /**
     * Status code 3, which getState maps to STATE_DOWNLOADING. Progress values are passed through
     * unchanged, with no check that the percent agrees with the byte counts.
     */
    @NonNull
    public static DownloadStatus createForRunning(@NonNull MediaInfo mediaInfo,
                                           @NonNull String localStorageFolder,
                                           long creationTimestamp, long lastModifiedTimestamp,
                                           long downloadedBytes, long totalBytes,
                                           int downloadPercent, @Nullable String poster,
                                           boolean isSavedForOffline) {
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/3,
            /*reason=*/-1,
            /*reasonDescription=*/null,
            /*creationTimestamp=*/creationTimestamp,
            /*lastModifiedTimestamp=*/lastModifiedTimestamp,
            /*totalSizeBytes=*/totalBytes,
            /*bytesDownloaded=*/downloadedBytes,
            /*downloadPercent=*/downloadPercent,
            /*poster=*/poster,
            /*isSavedOffline=*/isSavedForOffline,
            /*displayTitle=*/null,
            /*displayDescription=*/null
        );
    }


    /**
     * Status code 4, which getState maps to STATE_STOPPED. It is the only non-failure factory that
     * keeps the caller's reason instead of -1.
     */
    @NonNull
    public static DownloadStatus createForPaused(@NonNull MediaInfo mediaInfo,
                                          @NonNull String localStorageFolder,
                                          int reason, long creationTimestamp,
                                          long lastModifiedTimestamp, long downloadedBytes,
                                          long totalBytes, int downloadPercent,
                                          @Nullable String poster, boolean isSavedForOffline) {
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/4,
            /*reason=*/reason,
            /*reasonDescription=*/null,
            /*creationTimestamp=*/creationTimestamp,
            /*lastModifiedTimestamp=*/lastModifiedTimestamp,
            /*totalSizeBytes=*/totalBytes,
            /*bytesDownloaded=*/downloadedBytes,
            /*downloadPercent=*/downloadPercent,
            /*poster=*/poster,
            /*isSavedOffline=*/isSavedForOffline,
            /*displayTitle=*/null,
            /*displayDescription=*/null
        );
    }

    /**
     * Status code 6. getState has no case for 6, so it falls to its default and yields
     * STATE_FAILED. This factory alone carries a reasonDescription.
     */
    @NonNull
    public static DownloadStatus createForFailed(@NonNull MediaInfo mediaInfo,
                                          @Nullable String localStorageFolder, int reason,
                                          @Nullable String reasonDescription,
                                          long creationTimestamp, long lastModifiedTimestamp,
                                          long downloadedBytes, long totalBytes,
                                          int downloadPercent, @Nullable String poster,
                                          boolean isSavedForOffline) {
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/6,
            /*reason=*/reason,
            /*reasonDescription=*/reasonDescription,
            /*creationTimestamp=*/creationTimestamp,
            /*lastModifiedTimestamp=*/lastModifiedTimestamp,
            /*totalSizeBytes=*/totalBytes,
            /*bytesDownloaded=*/downloadedBytes,
            /*downloadPercent=*/downloadPercent,
            /*poster=*/poster,
            /*isSavedOffline=*/isSavedForOffline,
            /*displayTitle=*/null,
            /*displayDescription=*/null
        );
    }

    /**
     * Status code 5, which getState maps to STATE_COMPLETED. Unlike getDownloadStatus, the given
     * percent is not forced to 100.
     */
    @NonNull
    public static DownloadStatus createForCompleted(@NonNull MediaInfo mediaInfo,
                                             @NonNull String localStorageFolder,
                                             long creationTimestamp, long lastModifiedTimestamp,
                                             long downloadedBytes, long totalBytes,
                                             int downloadPercent, @Nullable String poster,
                                             boolean isSavedForOffline) {
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/5,
            /*reason=*/-1,
            /*reasonDescription=*/null,
            /*creationTimestamp=*/creationTimestamp,
            /*lastModifiedTimestamp=*/lastModifiedTimestamp,
            /*totalSizeBytes=*/totalBytes,
            /*bytesDownloaded=*/downloadedBytes,
            /*downloadPercent=*/downloadPercent,
            /*poster=*/poster,
            /*isSavedOffline=*/isSavedForOffline,
            /*displayTitle=*/null,
            /*displayDescription=*/null
        );
    }

    /**
     * Returns NOT_SET whenever the request data is not valid JSON, lacks a "securityLevel" key, or
     * holds a value other than exactly "L1" or "L3".
     */
    public static DrmSecurityLevel getSecurityLevel(
            @NonNull androidx.media3.exoplayer.offline.DownloadRequest downloadRequest) {
        DrmSecurityLevel securityLevel = DrmSecurityLevel.NOT_SET;
        JSONObject jsonObject = null;
        try {
            // The request's custom data bytes are decoded as UTF-8 and parsed as a JSON object; a
            // parse failure is only logged and leaves jsonObject null.
            jsonObject = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
        } catch (JSONException jsonExcep) {
            VdoUtils.logError(TAG, Log.getStackTraceString(jsonExcep));
        }
        if (jsonObject != null) {
            // Starts empty so that a missing or unreadable key matches neither check below.
            String securityLevelValue = "";
            if (jsonObject.has("securityLevel")) {
                try {
                    securityLevelValue = jsonObject.getString("securityLevel");
                } catch (JSONException jsonExcep) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(jsonExcep));
                }
            }
            // Matching is case-sensitive, so "l1" stays NOT_SET.
            if ("L1".equals(securityLevelValue)) {
                securityLevel = DrmSecurityLevel.L1;
            }
            if ("L3".equals(securityLevelValue)) {
                securityLevel = DrmSecurityLevel.L3;
            }
        }

        return securityLevel;
    }

    /**
     * Converts a media3 Download into a snapshot. State, timestamps and byte counts come from the
     * Download; title, poster, folder and flags come from the JSON in its request data.
     */
    @Keep
    @NonNull
    public static DownloadStatus getDownloadStatus(@NonNull Download download) {
        androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = download.request;
        // Maps the media3 state through getStatus, so for example STATE_STOPPED becomes 4.
        int status = getStatus(download.state);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException jsonExcep) {
            VdoUtils.logError(TAG, Log.getStackTraceString(jsonExcep));
        }
        // These defaults remain if the JSON cannot be parsed, giving a snapshot with null strings,
        // a duration of 0 and not saved offline.
        String title = null;
        String poster = null;
        String localStorageFolder = null;
        boolean isSavedOffline = false;
        String description = null;
        String displayTitle = null;
        String displayDescription = null;
        long durationInSecs = 0;
        if (jsonObject != null) {
            try {
                // optString and optBoolean do not throw on a missing key; optString gives an empty
                // string. All of these plain fields are therefore read before the nested spec,
                // whose failure cannot undo them.
                title = jsonObject.optString("title");
                displayTitle = jsonObject.optString("displayTitle");
                poster = jsonObject.optString("posterPath");
                localStorageFolder = jsonObject.optString("localStorageFolder");
                isSavedOffline = jsonObject.optBoolean("saved_offline", false);
                description = jsonObject.optString("description");
                displayDescription = jsonObject.optString("displayDescription");
                // "dlspec" holds a JSON object stored as a string, and it must parse again.
                // getString throws if the key is missing, which skips the duration and leaves
                // durationInSecs at 0.
                final JSONObject rawDownloadSpec =
                        new JSONObject(jsonObject.getString("dlspec"));
                LicenseValidator validator = new LicenseValidator(rawDownloadSpec.getString("dss.meta"));
                // Integer division truncates, so 125999 ms gives 125 seconds.
                durationInSecs = validator.getDurationMillis() / 1000;
            } catch (JSONException | MetadataException jsonExcep) {
                VdoUtils.logError(TAG, Log.getStackTraceString(jsonExcep));
            }
        }

        // The rounded percent is capped at 100: 42.4 gives 42, 99.6 gives 100 and 150.0 gives 100.
        // A negative value passes through unchanged.
        int downloadPercent = Math.min(Math.round(download.getPercentDownloaded()), 100);
        // a completed download always reports 100 percent
        downloadPercent = downloadPercent >= 100
                ? 100 : download.state == androidx.media3.exoplayer.offline.Download.STATE_COMPLETED
                ? 100 : downloadPercent;

        // The media id comes from the request via toMediaItem, and this id is what isExpired later
        // uses to find the download again.
        MediaInfo mediaInfo = new MediaInfo(2,
                downloadRequest.toMediaItem().mediaId, title, description, durationInSecs);

        // The reason is fixed at 1001 for every state here, and reasonDescription is always null,
        // even for failed downloads.
        return new DownloadStatus(
            /*mediaInfo=*/mediaInfo,
            /*localStorageFolder=*/localStorageFolder,
            /*status=*/status,
            /*reason=*/1001,
            /*reasonDescription=*/null,
            /*creationTimestamp=*/download.startTimeMs,
            /*lastModifiedTimestamp=*/download.updateTimeMs,
            /*totalSizeBytes=*/download.contentLength,
            /*bytesDownloaded=*/download.getBytesDownloaded(),
            /*downloadPercent=*/downloadPercent,
            /*poster=*/poster,
            /*isSavedOffline=*/isSavedOffline,
            /*displayTitle=*/displayTitle,
            /*displayDescription=*/displayDescription
        );
    }

    /**
     * Returns the "scrub_path" value from the request JSON, an empty string if that key is
     * missing, and also an empty string if the JSON cannot be parsed; it never returns null.
     */
    @Nullable
    public static String getOfflineScrubbingPreviewUrl(
            @NonNull androidx.media3.exoplayer.offline.Download download) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException jsonExcep) {
            VdoUtils.logError(TAG, Log.getStackTraceString(jsonExcep));
        }
        if (jsonObject != null) {
            return jsonObject.optString("scrub_path");
        }
        return "";
    }

    /**
     * Builds a one-off Widevine session manager for the chosen level, asks it for the remaining
     * time of the license stored under drmKeySetId, and returns the library's pair of remaining
     * license and playback seconds.
     */
    private Pair fetchLicenseDurationSec(HttpDataSource.Factory httpDataSourceFactory,
                                         @NonNull byte[] drmKeySetId,
                                         @NonNull DrmSecurityLevel securityLevel)
            throws DrmSession.DrmSessionException {
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        if (DrmSecurityLevel.L1 == securityLevel) {
            // For L1 the framework's default MediaDrm is used, so the device's own security level
            // applies.
            builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER);
        } else {
            // For any level other than L1, a new framework MediaDrm is forced to L3 through its
            // "securityLevel" property before the session opens.
            builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, uuid -> {
                try {
                    FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                    mediaDrm.setPropertyString("securityLevel", "L3");
                    return mediaDrm;
                } catch (UnsupportedDrmException e) {
                    // If Widevine cannot be created, a dummy media DRM is returned in place of
                    // throwing from the provider.
                    return new DummyExoMediaDrm();
                }
            });
        }
        DefaultDrmSessionManager.Builder drmSessionManagerBuilder = builder
                .setLoadErrorHandlingPolicy(new LicenseSessionFactory.LoadErrorPolicy())
                .setKeyRequestParameters(null);
        DefaultDrmSessionManager defaultDrmSessionManager =
                drmSessionManagerBuilder.build(
                        new HttpMediaDrmCallback(null, false, httpDataSourceFactory));
        OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(defaultDrmSessionManager, new DrmSessionEventListener.EventDispatcher());
        try {
            // Any DrmSessionException from the license query propagates to the caller, which uses
            // it to decide whether to retry at the other level.
            return offlineLicenseHelper.getLicenseDurationRemainingSec(drmKeySetId);
        } finally {
            // Releasing in finally frees the helper's DRM resources on both success and failure.
            offlineLicenseHelper.release();
        }
    }

    /**
     * Returns true when the download cannot be found or its remaining license time is zero or
     * less. Returns false when the license is still valid, and also when both security levels fail
     * with DRM errors.
     */
    public synchronized boolean isExpired(@NonNull Context context) {
        HttpDataSource.Factory
                httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(TAG);
        DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(context);
        Download downloadItem = null;
        try {
            // An IOException during lookup is logged and treated like a missing download, so the
            // result becomes expired.
            downloadItem = downloadTracker.getDownload(mediaInfo.mediaId);
        } catch (IOException ioExcep) {
            VdoUtils.logError(TAG, Log.getStackTraceString(ioExcep));
        }
        if (downloadItem == null) {
            return true;
        }
        androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = downloadItem.request;
        byte[] drmKeySetId = downloadRequest.keySetId;

        DrmSecurityLevel securityLevel = getSecurityLevel(downloadRequest);
        // With no level stored in the request JSON, L1 is tried first.
        if (DrmSecurityLevel.NOT_SET == securityLevel) {
            securityLevel = DrmSecurityLevel.L1;
        }

        // If the stored level fails with a DRM session error, the other level gets one retry: L1
        // falls back to L3, and L3 falls back to L1.
        try {
            return isLicenseExpired(drmKeySetId, securityLevel, httpDataSourceFactory);
        } catch (DrmSession.DrmSessionException excep) {
            // retry with the other security level
            DrmSecurityLevel alternateSecurityLevel = DrmSecurityLevel.L1 == securityLevel ?
                    DrmSecurityLevel.L3 : DrmSecurityLevel.L1;
            try {
                return isLicenseExpired(drmKeySetId, alternateSecurityLevel, httpDataSourceFactory);
            } catch (DrmSession.DrmSessionException secondExcep) {
                // When both attempts fail, the first exception is reported with a JSON description
                // naming the alternate level that was tried last. A JSON error while building that
                // description is ignored.
                JSONObject errorDescription = new JSONObject();
                try {
                    errorDescription.put("securityLevel", alternateSecurityLevel);
                    CacheStore.getInstance(context).report(excep, errorDescription.toString(), true);
                } catch (JSONException jsonExcep) {
                    // ignored
                }
            }
        }

        // Reached only after both DRM attempts have failed.
        return false;
    }

    /**
     * Expired means the smaller of the two remaining durations has reached zero. For example, a
     * pair of 3600 and 0 seconds gives min 0, so the license counts as expired.
     */
    private boolean isLicenseExpired(@NonNull byte[] drmKeySetId,
                                     @NonNull DrmSecurityLevel securityLevel,
                                     HttpDataSource.Factory httpDataSourceFactory)
            throws DrmSession.DrmSessionException {
        long durationLeftSec;
        // When called from isExpired, the monitor is already held; Java monitors are reentrant, so
        // this nested block does not block.
        synchronized (this) {
            final Pair durationPair =
                    fetchLicenseDurationSec(httpDataSourceFactory, drmKeySetId, securityLevel);
            long licenseDurationRemainingSec = Math.min((long) durationPair.first, (long) durationPair.second);
            durationLeftSec = licenseDurationRemainingSec;
        }

        return durationLeftSec <= 0;
    }

    /**
     * Maps a download status value to the corresponding {@link Download} state.
     *
     * @param downloadStatus a status value as returned by {@link #getStatus(int)}
     * @return the corresponding {@link Download} state.
     */
    public static int getState(int downloadStatus) {
        // This inverts getStatus for codes 2 to 5, 7 and 8. Code 6, the unknown code 1 and any
        // other value all map to STATE_FAILED, so getStatus(getState(1)) gives 6, not 1.
        switch (downloadStatus) {
            case 2:
                return androidx.media3.exoplayer.offline.Download.STATE_QUEUED;
            case 3:
                return androidx.media3.exoplayer.offline.Download.STATE_DOWNLOADING;
            case 4:
                return androidx.media3.exoplayer.offline.Download.STATE_STOPPED;
            case 5:
                return androidx.media3.exoplayer.offline.Download.STATE_COMPLETED;
            case 7:
                return androidx.media3.exoplayer.offline.Download.STATE_REMOVING;
            case 8:
                return androidx.media3.exoplayer.offline.Download.STATE_RESTARTING;
            default:
                return androidx.media3.exoplayer.offline.Download.STATE_FAILED;
        }
    }

    /**
     * Maps a {@link Download} state to the corresponding download status value.
     *
     * @param playerState one of the {@link Download} states
     * @return the corresponding download status value.
     */
    public static int getStatus(int playerState) {
        // Any state outside the seven listed falls through to 1, a code that no factory above
        // produces.
        switch (playerState) {
            case androidx.media3.exoplayer.offline.Download.STATE_QUEUED:
                return 2;
            case androidx.media3.exoplayer.offline.Download.STATE_STOPPED:
                return 4;
            case androidx.media3.exoplayer.offline.Download.STATE_DOWNLOADING:
                return 3;
            case androidx.media3.exoplayer.offline.Download.STATE_COMPLETED:
                return 5;
            case androidx.media3.exoplayer.offline.Download.STATE_FAILED:
                return 6;
            case androidx.media3.exoplayer.offline.Download.STATE_REMOVING:
                return 7;
            case androidx.media3.exoplayer.offline.Download.STATE_RESTARTING:
                return 8;
            default:
                return 1;
        }
    }
}
