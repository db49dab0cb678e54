package com.ralronia.aegis.core.drm;

import com.ralronia.aegis.core.integrity.AttestationResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device attestation sent with a licence request.
 *
 * STAND-IN: the real builder asks a device attestation service (Play Integrity with the cloud
 * project id, or Huawei's service with the AppGallery app id) for a token bound to the playback
 * token. That service is not part of this build, so {@link #build()} always returns a "skipped"
 * result, which VdoUtils.buildLicenseRequest sends as "skippedIntegrity": true. When the content
 * enforces hardware attestation, the result also carries an error ("attError", a JSON object) and
 * a fail reason ("attFailReason") so the licence server can see why no token came; the server
 * decides whether to refuse the licence.
 */
public final class TokenBuilder {

    private static final String FAIL_REASON_UNAVAILABLE = "ATTESTATION_UNAVAILABLE";

    private final DrmCallbackConfig config;

    public TokenBuilder(DrmCallbackConfig config) {
        this.config = config;
    }

    public AttestationResult build() {
        // A null config or non-enforced content gives a skipped result with no error and no fail
        // reason.
        if (config == null || !config.isAttestationEnforced()) {
            return new AttestationResult(null, true, null, null);
        }
        String error;
        try {
            JSONObject json = new JSONObject();
            json.put("message", "no device attestation service in this build");
            // Only whether each id is set is reported, never the id values.
            json.put("cloudIdSet", config.getCloudId() != null && !config.getCloudId().isEmpty());
            json.put("appGalleryIdSet",
                    config.getAppGalleryId() != null && !config.getAppGalleryId().isEmpty());
            error = json.toString();
        } catch (JSONException e) {
            // Falls back to an empty JSON object, so error is never null on this path.
            error = "{}";
        }
        // The token is always null here, so hasToken is false and isSkipped is true.
        return new AttestationResult(null, true, error, FAIL_REASON_UNAVAILABLE);
    }
}
