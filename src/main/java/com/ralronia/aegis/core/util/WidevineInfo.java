package com.ralronia.aegis.core.util;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** Widevine MediaDrm facts for VdoUtils (isWidevineSupported, getDrmInfoJson). */
public final class WidevineInfo {

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Widevine properties reported by {@link #getDrmInfo()}. */
    private static final String[] PROPERTIES = {
            MediaDrm.PROPERTY_VENDOR, MediaDrm.PROPERTY_VERSION, MediaDrm.PROPERTY_DESCRIPTION,
            MediaDrm.PROPERTY_ALGORITHMS, "securityLevel", "systemId", "hdcpLevel", "maxHdcpLevel",
            "maxNumberOfSessions", "numberOfOpenSessions", "oemCryptoApiVersion",
            "usageReportingSupport"};

    private WidevineInfo() {
    }

    /** The DRM's "securityLevel" property: "L1", "L2" or "L3" for Widevine. */
    public static String getSecurityLevel(MediaDrm mediaDrm) {
        // Does not release the given MediaDrm; the caller still owns it.
        return mediaDrm.getPropertyString("securityLevel");
    }

    /**
     * The Widevine properties above as a JSON object, skipping any the device does not report.
     *
     * @throws UnsupportedSchemeException when the device has no Widevine (VdoUtils.getDrmInfoJson
     *                                    declares it for its callers)
     */
    public static JSONObject getDrmInfo() throws UnsupportedSchemeException {
        JSONObject info = new JSONObject();
        // If the device lacks the scheme the constructor throws before the try, so there is
        // nothing to release.
        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
        try {
            for (String property : PROPERTIES) {
                try {
                    // A property the plugin does not report throws here; it is skipped and the
                    // rest are still read.
                    info.put(property, mediaDrm.getPropertyString(property));
                } catch (RuntimeException | JSONException ignore) {
                    // property not reported by this DRM plugin
                }
            }
        } finally {
            // Released even if reading a property fails outright, so the DRM session is not left
            // open.
            mediaDrm.release();
        }
        return info;
    }
}
