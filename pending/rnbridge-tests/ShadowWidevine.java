package com.ralronia.rnbridge;

import android.media.MediaDrm;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Widevine CDM as far as a support check asks: an L3 MediaDrm. */
@Implements(MediaDrm.class)
public class ShadowWidevine {

    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected String getPropertyString(String propertyName) {
        return "securityLevel".equals(propertyName) ? "L3" : "";
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void release() {
    }
}
