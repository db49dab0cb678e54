package com.ralronia.aegis.core.playback;

/**
 * How LoadSpecPreparer found the media for one load: offline or streamed, and whether a download
 * backs it.
 */
final class DownloadInfo {
    private boolean offline;
    private boolean downloadMissing;
    private boolean savedOffline;
    private String specToken;

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    void setDownloadMissing(boolean downloadMissing) {
        this.downloadMissing = downloadMissing;
    }

    void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
    }

    void setSpecToken(String specToken) {
        this.specToken = specToken;
    }

    /** Meta and keys come from local storage. */
    boolean isDownloadMode() {
        // A missing download turns an offline load back into streaming.
        return offline && !downloadMissing;
    }

    /**
     * Offline here means download mode, so an offline load whose download is missing counts as
     * streaming.
     */
    boolean isOffline() {
        return isDownloadMode();
    }

    boolean isStreaming() {
        return !isOffline();
    }

    /** Saved offline without keys: the licence is fetched online. */
    boolean usesOnlineLicense() {
        // Read from savedOffline alone, independent of offline and downloadMissing.
        return savedOffline;
    }

    /** The key of the media: the one that sessions, positions and the media item use. */
    String getMediaId() {
        return specToken;
    }
}
