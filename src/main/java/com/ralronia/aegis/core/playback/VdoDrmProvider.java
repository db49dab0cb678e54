/*
 * Supplies DRM session managers to the media source factory and relays license outcomes to the
 * rest of the app. get reuses one manager while items carry an equal DrmConfiguration, and builds
 * a new one under a lock when the configuration changes. createSessionManager reads its settings
 * from the configuration's license request headers and builds a DefaultDrmSessionManager whose
 * license callback is a LicenseSessionFactory wrapping an HTTP callback. That factory reports back
 * through sessionEventListener, which stores annotation codes, updates the analytics session and
 * sends local broadcasts for protocol flags, view annotations and license errors.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.session.PlaybackSessionManager;
import com.ralronia.aegis.core.tracking.AnalyticsSessionTracker;
import com.ralronia.aegis.core.util.VdoUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VdoDrmProvider implements DrmSessionManagerProvider {

    private final Context context;
    /**
     * The configuration the cached sessionManager was built for; both change together under lock.
     */
    private MediaItem.DrmConfiguration licenseConfig;
    private DrmSessionManager sessionManager;
    private final Object lock;

    /**
     * Handed to every LicenseSessionFactory built here, so all managers share these callbacks.
     */
    private final LicenseSessionFactory.LicenseEventListener sessionEventListener =
            new LicenseSessionFactory.LicenseEventListener() {
        @Override
        public void reportLicense(boolean wasRenewal, String sessionId, String playerViewId, String annotationMeta,
                      long durationSec, String tags) {
            // Passes wasRenewal as the remove flag of PlaybackSessionManager.getSession.
            AnalyticsSession session = getSession(sessionId, wasRenewal);
            String annotationCode;
            // An annotation that is not valid JSON is logged and stored as null instead of
            // stopping the report.
            try { annotationCode = parseAnnotationCode(annotationMeta); }
            catch (Exception e) {
                VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
                annotationCode = null;
            }
            CacheStore.getInstance(context).putAnnotation(sessionId, annotationCode);
            // Parsed a second time, independently. A failure here (bad JSON, bad base64 or a bad
            // field) skips only the tags and the protocol broadcast; the view broadcast and
            // duration below still run.
            try {
                JSONObject annotationObj = new JSONObject(annotationMeta);
                if (annotationObj.has("tags")) {
                    AnalyticsHelper.setTags(session, annotationObj.getString("tags"));
                }
                if (annotationObj.has("metaData")) {
                    String metaData = VdoUtils.base64ToBinary(annotationObj.getString("metaData"));
                    Intent intent = new Intent("action_play_protocol");
                    // startsWith with an offset returns false when the decoded string is shorter
                    // than the offset, so a short value sends the broadcast without the flag.
                    if (metaData.startsWith("01", 8)) {
                        intent.putExtra("enf_blocked", true);
                    }
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(intent);
                }
            } catch (Exception e) {
                VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
            }
            if (playerViewId != null && !playerViewId.isEmpty()) {
                // inform the view of newly-obtained annotation for player view
                Intent intent = new Intent("vdo_player_annotation_filter");
                intent.putExtra("vdo_player_view_id", playerViewId);
                // A missing annotation is sent as an empty string, so receivers get a non-null
                // extra.
                intent.putExtra("vdo_player_annotation", annotationCode == null ? "" : annotationCode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // Duration and tags are recorded after the broadcasts, even when the annotation could
            // not be parsed.
            AnalyticsHelper.setLicenseDuration(session, durationSec);
            if (tags != null && !tags.isEmpty()) AnalyticsHelper.setExtraTags(session, tags);
        }

        @Override
        public void reportError(String messageCode, String message, int code, boolean wasRenewal) {
            // Forwards the message, numeric code and renewal flag as extras of a local broadcast.
            Intent intent = new Intent("action_license_error_response");
            intent.putExtra("vdo_license_error_msg", message);
            intent.putExtra("vdo_license_error_code", code);
            intent.putExtra("vdo_license_was_renewal_request", wasRenewal);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    };
    private String analyticsId;

    public VdoDrmProvider(Context context) {
        this.context = context;
        lock = new Object();

        if (analyticsId == null) {
            analyticsId = new AppAnalytics().getEncodedFlags(context);
        }
    }

    //Returns a DRM session manager with correct configuration.
    //Returns DRM_UNSUPPORTED if the item doesn't require DRM for playback.
    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // An item without a local configuration fails this assertion; an item without a DRM block
        // gets the shared no-DRM manager.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration config = mediaItem.localConfiguration.drmConfiguration;
        if (config == null) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }

        synchronized (lock) {
            // Util.areEqual is null-safe, so the first call, with licenseConfig still null, always
            // builds a manager. A later item with an equal configuration reuses it, and any
            // difference, such as another license URI, header or key set id, replaces it.
            if (!Util.areEqual(config, licenseConfig)) {
                licenseConfig = config;
                sessionManager = createSessionManager(config);
            }
            return Assertions.checkNotNull(sessionManager);
        }
    }

    private AnalyticsSession getSession(String sessionId, boolean remove) {
        return PlaybackSessionManager.getInstance().getSession(sessionId, remove);
    }

    /**
     * Probes the given offline key set with L1 and then with L3 through
     * VdoUtils.getLicenseDurationSec. Returns the first level whose probe throws no
     * DrmSessionException, or NOT_SET when both probes throw.
     */
    private PlayerUtils.DrmSecurityLevel resolveSecurityLevel(byte[] keySetId) {
        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VdoDrmSessionManagerProvider");
        PlayerUtils.DrmSecurityLevel securityLevel = PlayerUtils.DrmSecurityLevel.L1;

        try {
            // check if L1 installed/supported
            VdoUtils.getLicenseDurationSec(dataSourceFactory, keySetId, securityLevel);
        } catch (DrmSession.DrmSessionException e) {
            // check if L3 supported
            securityLevel = PlayerUtils.DrmSecurityLevel.L3;
            try {
                VdoUtils.getLicenseDurationSec(dataSourceFactory, keySetId, securityLevel);
            } catch (DrmSession.DrmSessionException ex) {
                // no L3 support
                securityLevel = PlayerUtils.DrmSecurityLevel.NOT_SET;
            }
        }

        return securityLevel;
    }

    private DrmSessionManager createSessionManager(MediaItem.DrmConfiguration config) {
        // Every setting arrives as a string header. An absent header gives null, except
        // enforceHardwareAttestation and l3EnforcementValue, which default to the string false.
        String packageName = config.licenseRequestHeaders.getOrDefault("packageName", null);
        String failOnExpiredStr = config.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry",null);
        String unwrapStr = config.licenseRequestHeaders.getOrDefault("wrapped", null);
        String otp = config.licenseRequestHeaders.getOrDefault("otp", null);
        String playbackInfo = config.licenseRequestHeaders.getOrDefault("playbackInfo", null);
        String videoId = config.licenseRequestHeaders.getOrDefault("videoId",null);
        String langCode = config.licenseRequestHeaders.getOrDefault("languageCode",null);
        String preferredUrlOrNull = config.licenseUri==null?null:config.licenseUri.toString();

        String cloudId = config.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
        String enforceProp = config.licenseRequestHeaders.getOrDefault("enforceHardwareAttestation", "false");
        String appGalleryId = config.licenseRequestHeaders.getOrDefault("appGalleryAppId", null);

        String arrayStr = config.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);

        String callbackHref = config.licenseRequestHeaders.getOrDefault("href", null);

        String userAgent = config.licenseRequestHeaders.getOrDefault("userAgent", null);

        String offlineStr = config.licenseRequestHeaders.getOrDefault("offlinePlayback", null);

        String playerViewId = config.licenseRequestHeaders.getOrDefault("playerViewId", null);

        String l3Str = config.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
        // Each boolean flag is true only on an exact match: l3EnforcementValue must equal true,
        // and wrapped must hold the word wrapped. Any other value, including TRUE, means false.
        boolean l3Enforcement = l3Str != null && l3Str.equals("true");

        boolean enforceHuaweiAttestation = enforceProp != null && enforceProp.equals("true");

        DrmCallbackConfig drmCallbackConfig = new DrmCallbackConfig(context, otp,
                        cloudId, appGalleryId, enforceHuaweiAttestation);

        boolean unwrap = unwrapStr != null && unwrapStr.equals("wrapped");
        boolean offlinePlayback = offlineStr != null && offlineStr.equals("offlinePlayback");

        boolean failOnExpired = failOnExpiredStr != null && failOnExpiredStr.equals("failOnKeyRequestWithExpiry");

        // Stays empty when the header is absent or is not a parseable list; in the second case the
        // error is only logged.
        ArrayList<String> licenseServerArray = new ArrayList<>();
        if (arrayStr != null) {
            try {
                licenseServerArray = VdoUtils.parseStringList(arrayStr);
            } catch (JSONException e) {
                VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
            }
        }

        byte[] keySetId = config.getKeySetId();

        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);
        // The HTTP callback posts to the license URI, which is null when the configuration has
        // none, and the true flag makes that URI take precedence over a URL carried in the key
        // request. LicenseSessionFactory wraps this callback together with the fallback servers
        // and the event listener.
        final HttpMediaDrmCallback mediaDrmCallback =
                new HttpMediaDrmCallback(preferredUrlOrNull, true, dataSourceFactory);
        final LicenseSessionFactory mediaDrmCallback2 = new LicenseSessionFactory(context,
                packageName, failOnExpired, unwrap, otp, playbackInfo, videoId, drmCallbackConfig,
                preferredUrlOrNull, licenseServerArray, mediaDrmCallback, sessionEventListener,
                callbackHref, playerViewId, new AnalyticsSessionTracker(analyticsId), langCode);
        mediaDrmCallback.setKeyRequestProperty("vdo-sdk", "Aegis/1.29.8");

        // Without L3 enforcement the stock framework provider is used. With it, a fresh
        // FrameworkMediaDrm is created for each request and set to L3 unless a stored key set was
        // probed successfully at L1. If the scheme cannot be instantiated, a DummyExoMediaDrm is
        // returned.
        final DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, !l3Enforcement ?
                        FrameworkMediaDrm.DEFAULT_PROVIDER :
                        uuid -> {
                    PlayerUtils.DrmSecurityLevel pinnedSecurityLevel = PlayerUtils.DrmSecurityLevel.NOT_SET;
                        try {
                            if (keySetId != null) {
                                pinnedSecurityLevel = resolveSecurityLevel(keySetId);
                            }
                            final FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                            // force L3 unless the offline keys were obtained at L1
                            if (pinnedSecurityLevel != PlayerUtils.DrmSecurityLevel.L1) {
                                mediaDrm.setPropertyString("securityLevel", "L3");
                            }
                            return mediaDrm;
                        } catch (UnsupportedDrmException e) {
                            return new DummyExoMediaDrm();
                        }

                });
        // Offline playback keeps the library's default load error handling; streaming uses
        // LicenseSessionFactory.LoadErrorPolicy.
        if (!offlinePlayback) {
            builder.setLoadErrorHandlingPolicy(new LicenseSessionFactory.LoadErrorPolicy());
        }

        final DefaultDrmSessionManager sessionManager = builder.build(mediaDrmCallback2);

        // With a stored key set, the manager plays from those offline keys in MODE_PLAYBACK
        // instead of requesting new ones.
        if (config.getKeySetId() != null) {
            sessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK,
                    config.getKeySetId());
        }
        return sessionManager;
    }

    /**
     * Returns null when the JSON has no annotationCode; malformed JSON throws, and reportLicense
     * turns that into null.
     */
    private String parseAnnotationCode(String annotationMeta) throws JSONException {
        String code = null;
        JSONObject annotationObj = new JSONObject(annotationMeta);
        if(annotationObj.has("annotationCode")) {
            code = annotationObj.getString("annotationCode");
        }
        return code;
    }
}
