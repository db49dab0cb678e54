package com.ralronia.aegis.offline;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@code DownloadRequest} object can be constructed by using the {@link Builder}.
 */
@Keep
public final class DownloadRequest {
    /**
     * {@link DownloadSelections} specifies which download selections to download.
     */
    @NonNull
    @Keep
    public final DownloadSelections downloadSelections;

    /**
     * The local storage folder for this download.
     */
    @NonNull
    @Keep
    public final String localStorageFolder;

    /**
     * A flag to configure if download notifications should be shown
     */
    @Keep
    public final boolean showNotification;

    /**
     * The optional title for the notification displayed for the download.
     */
    @Nullable
    @Keep
    public final String notificationTitle;

    /**
     * The optional description for the notification displayed for the download.
     */
    @Nullable
    @Keep
    public final String notificationDescription;

    /**
     * The app id in the app gallery
     */
    @Nullable
    @Keep
    public final String appGalleryAppId;

    /**
     * Use this constructor if instance creation via builder isn't convenient.
     * @param downloadSelections object specifying download selections
     * @param localStorageFolder see {@link #localStorageFolder}
     */
    public DownloadRequest(@NonNull DownloadSelections downloadSelections,
                           @NonNull String localStorageFolder) {
        // This public constructor turns notifications on. The Builder turns them off by default,
        // so the two routes produce different requests for the same selections.
        this(downloadSelections, localStorageFolder, true, null, null, null);
    }

    /**
     * Only the two paths in this file reach this constructor. Neither of them ever supplies
     * appGalleryAppId.
     */
    private DownloadRequest(@NonNull DownloadSelections downloadSelections,
                            @NonNull String localStorageFolder, boolean showNotification,
                            @Nullable String notificationTitle, @Nullable String notificationDescription,
                            @Nullable String appGalleryAppId) {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
        this.appGalleryAppId = appGalleryAppId;
    }

    /**
     * Builder for a {@link DownloadRequest} object.
     */
    public static class Builder {
        @NonNull
        private final DownloadSelections downloadSelections;
        @NonNull
        private final String localStorageFolder;
        private boolean showNotification;
        @Nullable
        private String notificationTitle, notificationDescription;

        /**
         * @see #localStorageFolder
         */
        public Builder(@NonNull DownloadSelections downloadSelections) {
            // Passes an empty storage folder, so the request carries "" rather than a real folder
            // path.
            this(downloadSelections, "");
        }

        /**
         * @see #localStorageFolder
         * @deprecated use {@link #Builder(DownloadSelections)} instead.
         */
        @Deprecated
        public Builder(@NonNull DownloadSelections downloadSelections,
                       @NonNull String localStorageFolder) {
            this.downloadSelections = downloadSelections;
            this.localStorageFolder = localStorageFolder;
            // The builder starts with notifications off. It has no setter shown that turns them
            // on.
            this.showNotification = false;
        }

        @NonNull
        public DownloadRequest build() {
            // appGalleryAppId is always null for requests built here.
            return new DownloadRequest(downloadSelections, localStorageFolder, showNotification,
                    notificationTitle, notificationDescription, null);
        }

        @NonNull
        public Builder setNotificationDescription(@Nullable String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        /**
         * @see #notificationTitle
         */
        @NonNull
        public Builder setNotificationTitle(@Nullable String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }
    }
}
