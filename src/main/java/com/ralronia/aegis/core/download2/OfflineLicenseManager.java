/*
 * Wraps the Media3 OfflineLicenseHelper to fetch, query and release offline DRM licenses. The
 * constructor builds a DefaultDrmSessionManager whose license callback is a LicenseSessionFactory,
 * set up with the server URL, the track ids and an optional token or OTP read from initParams.
 * When that factory reports a license response, the anonymous listener copies annotationCode, a
 * security level, an offline flag and the token into fields. Until such a report arrives, the
 * getters return null or false. release frees the underlying helper.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.cache.FallbackHttpDataSource;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.playback.LicenseSessionFactory;
import com.ralronia.aegis.core.tracking.AnalyticsSessionTracker;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineLicenseManager {
	/**
	 * Stays null until a reported response contains annotationCode.
	 */
	private String annotationCode;
	private OfflineLicenseHelper licenseHelper;
	/**
	 * Starts false and only becomes true when a reported metaData decodes to a string with '1' at
	 * index 10.
	 */
	private boolean offlineAllowed;
	private String metaData;

	private String licenseToken;

	/**
	 * When initParams is non-null, it must be JSON with a token key, plus videoId or playbackInfo
	 * depending on the token's form. A missing key throws JSONException to the caller. A failure
	 * while building the helper is only logged and leaves licenseHelper null.
	 */
	public OfflineLicenseManager(Context context, FallbackHttpDataSource.Factory httpDataSourceFactory, String licenseServerUrl, ArrayList trackIds, String initParams, DrmCallbackConfig callbackConfig, boolean forceL3, String aegisAnalyticsSessionId) throws JSONException {
		this.offlineAllowed = false;
		VdoInitParams initParamsRef = null;
		boolean hasInitParams;
		if (initParams != null) {
			hasInitParams  = true;
		} else {
			hasInitParams  = false;
		}
		if (hasInitParams) {
			try {
				// Cuts the URL at the first "/wv", so "a/b/wv/c" becomes "a/b". A null URL throws
				// inside the helper, and the exception is rethrown as IllegalArgumentException.
				licenseServerUrl = stripWvSuffix(licenseServerUrl);
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex.getMessage());
			}
			final JSONObject obj = new JSONObject(initParams);
			// A JWT-shaped token is paired with videoId. Any other token is treated as an OTP and
			// paired with playbackInfo.
			if (VdoUtils.isJwt(obj.getString("token"))) {
				initParamsRef = VdoInitParams.createParamsWithToken(obj.getString("token"), obj.getString("videoId"));
			} else {
				initParamsRef = VdoInitParams.createParamsWithOtp(obj.getString("token"), obj.getString("playbackInfo"));
			}
		}
		final String packageName = VdoUtils.getPackageName2(context);
		String encodedFlags = new AppAnalytics().getEncodedFlags(context);
		try {
			this.licenseHelper = new OfflineLicenseHelper(new DefaultDrmSessionManager
					.Builder()
					// Force the Widevine L3 security level when requested
					.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, (forceL3 ? uuid -> {
						// With L3 forced, failing to create the framework DRM falls back to
						// DummyExoMediaDrm instead of throwing from the provider.
						try {
							final FrameworkMediaDrm newInstance = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
							// Sets the security level on the new instance before it is returned
							// for session use.
							newInstance.setPropertyString("securityLevel", "L3");
							return newInstance;
						} catch (UnsupportedDrmException ex) {
							return new DummyExoMediaDrm();
						}
					} : FrameworkMediaDrm.DEFAULT_PROVIDER))
					.setLoadErrorHandlingPolicy(new LicenseSessionFactory.LoadErrorPolicy())
					.setKeyRequestParameters(null)
					.build(new LicenseSessionFactory(context, packageName, false, hasInitParams, (initParamsRef != null) ? initParamsRef.otp : null, (initParamsRef != null) ? initParamsRef.playbackInfo : null, null, callbackConfig, licenseServerUrl, trackIds, new HttpMediaDrmCallback(licenseServerUrl, false, httpDataSourceFactory), new LicenseSessionFactory.LicenseEventListener() {
						@Override
						public void reportLicense(boolean flag, String label, String detail, String responseJson, long value, String token) {
							// Runs for each reported license response. Each field is overwritten
							// only when its key is present, except licenseToken, which is replaced
							// every time.
							try {
								final JSONObject obj = new JSONObject(responseJson);
								if (obj.has("annotationCode")) {
									annotationCode = obj.getString("annotationCode");
								}
								if (obj.has("metaData")) {
									metaData = VdoUtils.getSecurityLevel(obj.getString("metaData"));
									// Reads the character at index 10 of the string that
									// base64ToBinary returns. Strings shorter than 11 characters
									// give false.
									offlineAllowed = VdoUtils.base64ToBinary(obj.getString("metaData")).startsWith("1", 10);
								}
								licenseToken = token;
							} catch (JSONException ex) {
								VdoUtils.logError("OfflineLicenseDownloader", Log.getStackTraceString(ex));
								// Malformed response JSON is logged and then rethrown unchecked to
								// whoever invoked the listener.
								throw new IllegalArgumentException(ex);
							}
						}

						@Override
						public void reportError(String event, String message, int code, boolean flag) {
						}
					}, new AnalyticsSessionTracker(encodedFlags), aegisAnalyticsSessionId)), new DrmSessionEventListener.EventDispatcher());
		} catch (Exception ex) {
			Log.e(OfflineLicenseManager.class.getName(), Log.getStackTraceString(ex));
		}
	}

	public boolean isOfflineAllowed() {
		return this.offlineAllowed;
	}

	public void release() {
		// If the constructor logged a failure, licenseHelper is null, and this method and the
		// other helper calls throw NullPointerException.
		this.licenseHelper.release();
	}

	public String getLicenseToken() {
		return this.licenseToken;
	}

	public String getMetaData() {
		return metaData;
	}

	public void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
		this.licenseHelper.releaseLicense(offlineLicenseKeySetId);
	}

	public byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
		// Returns the key set id of the fetched offline license, which releaseLicense and
		// getLicenseDurationRemaining later take. The request goes through the
		// LicenseSessionFactory, whose reports fill the fields the getters read.
		return this.licenseHelper.downloadLicense(format);
	}

	public String getAnnotationCode() {
		return this.annotationCode;
	}

	public Pair getLicenseDurationRemaining(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
		// Media3 returns a pair giving the remaining license duration and the remaining playback
		// duration, both in seconds.
		return this.licenseHelper.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
	}

	private static String stripWvSuffix(String s) {
		final int index = s.indexOf("/wv");
		if (index < 0) {
			return s;
		}
		return s.substring(0, index);
	}
}
