package com.ralronia.aegis.testing;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a device's Widevine CDM as far as the SDK's licence requests go: it reports
 * security level L3, as every Android device with Widevine does at least, opens sessions, hands
 * out an opaque key request and reports a restored licence with no time left. Robolectric's
 * MediaDrm answers null to all of these.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineCdm {

    @Implementation
    protected String getPropertyString(String propertyName) {
        // Any other property answers an empty string, not null.
        return "securityLevel".equals(propertyName) ? "L3" : "";
    }

    @Implementation
    protected byte[] openSession(int level) {
        // Every session gets the same id.
        return new byte[] {1};
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) {
        // KeyRequest has no public constructor, so it is built and filled by reflection; the data
        // bytes are opaque.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", new byte[] {8, 4});
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    /** A restored offline licence's key status: no licence or playback time left. */
    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        status.put("LicenseDurationRemaining", "0");
        status.put("PlaybackDurationRemaining", "0");
        return status;
    }
}
