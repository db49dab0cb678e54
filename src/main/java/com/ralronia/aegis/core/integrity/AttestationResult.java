package com.ralronia.aegis.core.integrity;

/**
 * Outcome of a device attestation for one licence request (see TokenBuilder). VdoUtils
 * .buildLicenseRequest sends the token as "integrityToken" when there is one; otherwise, when the
 * attestation was skipped, it sends "skippedIntegrity" and, if {@link #error} is a non-empty JSON
 * object text, "attError" and "attFailReason".
 */
public final class AttestationResult {

    /** JSON object text describing why no token was obtained, or null. */
    public final String error;
    /** Short reason code sent as "attFailReason" next to a non-empty {@link #error}. */
    public final String failReason;

    private final String token;
    /**
     * Set independently of token; TokenBuilder sets it true with a null token.
     */
    private final boolean skipped;

    public AttestationResult(String token, boolean skipped, String error, String failReason) {
        this.token = token;
        this.skipped = skipped;
        this.error = error;
        this.failReason = failReason;
    }

    public boolean hasToken() {
        // An empty string counts as no token.
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        // May be null or empty; check hasToken first.
        return token;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
