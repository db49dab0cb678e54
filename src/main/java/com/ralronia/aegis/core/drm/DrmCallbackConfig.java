package com.ralronia.aegis.core.drm;

import android.content.Context;

/**
 * Per-session settings for the wrapped licence request: the playback token (OTP or JWT) and what
 * a device attestation needs (the integrity cloud project id, the AppGallery app id, and whether
 * the content enforces hardware attestation). The Context is part of the constructor its callers
 * use; nothing here needs it since attestation is a stand-in (see TokenBuilder).
 */
public final class DrmCallbackConfig {

    private final String token;
    private final String cloudId;
    private final String appGalleryId;
    private final boolean enforceAttestation;

    /**
     * context is not stored or used.
     */
    public DrmCallbackConfig(Context context, String token, String cloudId, String appGalleryId,
                             boolean enforceAttestation) {
        this.token = token;
        this.cloudId = cloudId;
        this.appGalleryId = appGalleryId;
        this.enforceAttestation = enforceAttestation;
    }

    /**
     * The data an attestation token is bound to: the playback token. Null or empty means no
     * attestation is made for the request.
     */
    public String getTokenParams() {
        return token;
    }

    /**
     * Whether the licence request carries a client certificate chain and signature, so the server
     * can answer with a licence encrypted to the client ("eLicense"). LicenseCrypto binds its key
     * to the playback token, so this needs one.
     */
    public boolean isEncryptionEnabled() {
        // An empty token counts as no token, the same as null.
        return token != null && !token.isEmpty();
    }

    /**
     * The attestation settings are package-private and are read by TokenBuilder.
     */
    String getCloudId() {
        return cloudId;
    }

    String getAppGalleryId() {
        return appGalleryId;
    }

    boolean isAttestationEnforced() {
        return enforceAttestation;
    }
}
