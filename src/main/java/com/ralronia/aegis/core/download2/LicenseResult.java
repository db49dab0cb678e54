/*
 * Holds the outcome of acquiring an offline license: the key set id, security level, remaining
 * license and playback durations, content id and offline flag. It also holds an accessStatus,
 * which LicenseDownloader fills with the license's annotation code. Only accessStatus, the key
 * set, the security level and the offline flag have getters.
 */
package com.ralronia.aegis.core.download2;

/**
 * Holds result of offline license acquisition for download.
 */
public final class LicenseResult {

    // ------------instance members
    // access status
    private String accessStatus;

    // offline keyset
    private byte[] keySet;

    // license security-level
    private String securityLevel;

    // offline license duration
    private long licenseDuration;

    // offline playback duration
    private long playbackDuration;

    private String contentId;

    private boolean offlineAllowed;

    /**
     * The argument order differs from the field order: the key set comes first, then accessStatus.
     */
    public LicenseResult(byte[] keySet, String accessStatus, String securityLevel, long licenseDuration, long playbackDuration, String contentId, boolean offlineAllowed) {
        this.keySet = keySet;
        this.accessStatus = accessStatus;
        this.securityLevel = securityLevel;
        this.licenseDuration = licenseDuration;
        this.playbackDuration = playbackDuration;
        this.contentId = contentId;
        this.offlineAllowed = offlineAllowed;
    }

    // ------------public API
    public final String getAccessStatus() {
        return accessStatus;
    }

    public final byte[] getKeySet() {
        return keySet;
    }

    public final String getSecurityLevel() {
        return securityLevel;
    }

    public final boolean isOfflineAllowed() {
        return offlineAllowed;
    }
}
