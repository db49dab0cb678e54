/*
 * Obtains and releases offline DRM licenses for DASH content. createSessionConfig turns a record's
 * drmToken JSON into a DrmCallbackConfig, and fetchLicense runs acquireLicense and turns every
 * failure into an OptionsException with a numeric code. acquireLicense loads the manifest and
 * reads the DRM init data of the first period's format. It then has an OfflineLicenseManager
 * download the license and reads the license details into a LicenseResult, releasing the manager
 * on every path. releaseLicense builds a manager the same way, with no callback config, and
 * releases a stored key set id.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.cache.CronetEngineProvider;
import com.ralronia.aegis.core.cache.FallbackHttpDataSource;
import com.ralronia.aegis.core.cache.UserAgent;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.telemetry.TelemetryInitializer;
import com.ralronia.aegis.core.playback.LicenseSessionFactory;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.chromium.net.CronetEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker implementation for offline license
 * download/release using {@link OfflineLicenseManager}.
 */
public abstract class LicenseDownloader {

    /**
     * The record's drmToken is JSON text and only its "token" field is used; a null drmToken, or
     * one without that field, leaves the token null. Malformed JSON becomes OptionsException code
     * 1050 with sub code -1.
     */
    public static DrmCallbackConfig createSessionConfig(Context context, DownloadRecord download) throws OptionsException {
        String dr = null;
        if (download.drmToken != null)
            try {
                JSONObject drmToken = new JSONObject(download.drmToken);

                if (drmToken.has("token")) {
                    dr = drmToken.getString("token");
                }
            } catch (JSONException e) {
                throw new OptionsException(1050
                        , -1
                        , e.getClass().getSimpleName() + ": " + e.getMessage()
                        , e);
            }

        DrmCallbackConfig config = new DrmCallbackConfig(context, dr, download.downloadSpec, download.errorMessage, download.cancelled);
        return config;
    }

    /**
     * Every failure comes out as an OptionsException. A DrmRequestException found in the cause chain
     * supplies the code, unless the cause is an SSL handshake error, which maps to 1052 when it
     * stems from a certificate error and to 1053 otherwise. HTTP errors map to 1050, carrying the
     * response code as the sub code when there is one.
     */
    public static LicenseResult fetchLicense(Context context, DownloadRecord download, DrmCallbackConfig config) throws OptionsException {

        try {
            return acquireLicense(context, download, config);
        } catch (DrmSession.DrmSessionException e) {
            int errorCode = 1060;
            String message = e.getClass().getSimpleName() + ": " + e.getMessage();
            int subCode = -1;
            LicenseSessionFactory.DrmRequestException dke = findLicenseError(e);

            if (dke != null) {
                // Within codes 2029 to 2039 only 2036 and 2039 reset telemetry before the error is
                // mapped; the rest of the range is mapped without any reset.
                if (dke.code >= 2029 && dke.code <= 2039) {
                    if (dke.code == 2036) {
                        TelemetryInitializer.getInstance(context)
                                .reset();
                    } else if (dke.code == 2039) {
                        TelemetryInitializer.getInstance(context)
                                .reset();
                    }
                }

                if (dke.getCause() instanceof SSLHandshakeException) {

                    if (dke.getCause().getCause() instanceof CertificateException) {
                        errorCode = 1052;
                    } else {
                        errorCode = 1053;
                    }
                    message = "Unable to establish a secure connection";
                    subCode = dke.subCode;
                } else {
                    // Otherwise the request exception's code passes straight through, e.g. code
                    // 2036 with sub code 403 becomes OptionsException(2036, 403, ...), and the
                    // class name is used when its message is null.
                    errorCode = dke.code;
                    message = dke.message;
                    if (message == null) {
                        message = dke.getClass().getSimpleName();
                    }
                    subCode = dke.subCode;
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    subCode = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;
                    message = "License denied: " + subCode;
                }
                errorCode = 1050;
            }
            // When a request exception was found it becomes the cause, instead of the outer
            // session exception.
            throw new OptionsException(errorCode, subCode, message, dke != null ? dke : e);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            throw new OptionsException(1060
                    , -1
                    , e.getClass().getSimpleName() + ": " + e.getMessage()
                    , e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so code further up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new OptionsException(1050
                    , -1
                    , e.getClass().getSimpleName() + ": " + e.getMessage()
                    , e);
        } catch (Exception e) {
            // Remaining failures, such as an IOException from manifest loading or a JSONException
            // from session setup, map to 1050.
            throw new OptionsException(1050
                    , -1
                    , e.getClass().getSimpleName() + ": " + e.getMessage()
                    , e);
        }
    }

    private static OfflineLicenseManager createSession(Context context, FallbackHttpDataSource.Factory httpFactory, DownloadRecord download, DrmCallbackConfig config) throws JSONException {
        // Tells the manager whether the media file is already on disk: true only when filePath is
        // set and the file exists.
        boolean downloaded = download.filePath != null && VdoUtils.fileExists(download.filePath);

        OfflineLicenseManager manager = new OfflineLicenseManager(context, httpFactory, download.posterUrl, download.subtitles, download.drmToken, config, downloaded, download.statusText);
        return manager;
    }

    /* throws Exception on fail */
    public static void releaseLicense(final Context context, final byte[] keySetId, final DownloadRecord download) throws DrmSession.DrmSessionException, JSONException {
        // Release needs no callback config, so createSession gets null for it; any failure
        // propagates to the caller.
        String ua = UserAgent.Companion.buildUserAgent(false);

        CronetEngine engine = (new CronetEngineProvider(context)).getCronetEngine();
        FallbackHttpDataSource.Factory httpFactory = (new FallbackHttpDataSource.Factory(engine)).setUserAgent(ua);
        OfflineLicenseManager manager = createSession(context, httpFactory, download, null);
        manager.releaseLicense(keySetId);
    }

    /* throws exception if failed */
    private static LicenseResult acquireLicense(Context context, DownloadRecord download, DrmCallbackConfig config) throws IOException, JSONException, UnsupportedDrmException, InterruptedException {
        String ua = UserAgent.Companion.buildUserAgent(false);

        CronetEngine engine = (new CronetEngineProvider(context)).getCronetEngine();
        FallbackHttpDataSource.Factory httpFactory = (new FallbackHttpDataSource.Factory(engine)).setUserAgent(ua);
        DashManifest manifest;

        // get manifest
        if (download.manifestUrl.startsWith("http")) {
            manifest = DashUtil.loadManifest(httpFactory.createDataSource(), Uri.parse(download.manifestUrl));
        } else {
            Uri file = Uri.fromFile(new File(download.manifestUrl.replace("file://", "")));
            manifest = DashUtil.loadManifest(httpFactory.createDataSource(), file);
        }

        // Only the first period is read for DRM init data, and that format is what the license is
        // requested for.
        Format tempFormat = DashUtil.loadFormatWithDrmInitData(httpFactory.createDataSource(), manifest.getPeriod(0));

        // get keyset id
        OfflineLicenseManager licenseManager = null;
        byte[] keySetId;

        // If creating the manager or downloading fails, any manager already made is released
        // before the exception is rethrown.
        try {
            licenseManager = createSession(context, httpFactory, download, config);
            keySetId = licenseManager.downloadLicense(tempFormat);
        } catch (Exception e) {
            Log.e("OffLicDlStep", Log.getStackTraceString(e));
            if (licenseManager != null) {
                licenseManager.release();
            }
            throw e;
        }

        // Reaching this point means licenseManager is non-null, so a null key set id still leaves
        // a manager to release before failing.
        if (keySetId == null) {
            licenseManager.release();
            throw new IllegalStateException("null ks");
        }

        try {
            VdoUtils.logInfo("OffLicDlStep", "ksid " + keySetId.length + " bytes");

            // get security level
            String securityLevel = licenseManager.getMetaData();
            VdoUtils.logInfo("OffLicDlStep", "sl " + securityLevel);

            // get offline allowed
            boolean offlineAllowed = licenseManager.isOfflineAllowed();

            // get annotation code
            String annoCode = licenseManager.getAnnotationCode();
            VdoUtils.logInfo("OffLicDlStep", "ac " + annoCode);

            // get durations
            Pair<Long, Long> durations = licenseManager.getLicenseDurationRemaining(keySetId);
            long licenseDuration = durations.first;
            long playbackDuration = durations.second;

            // get content id
            String cid = licenseManager.getLicenseToken();

            VdoUtils.logInfo("OffLicDlStep", "duration license " + durations.first + ", playback " + durations.second);

            // bundle up and return
            return new LicenseResult(keySetId, annoCode, securityLevel, licenseDuration, playbackDuration, cid, offlineAllowed);
        } catch (Exception e) {
            Log.e("OffLicDlStep", Log.getStackTraceString(e));
            throw e;
        } finally {
            // released on success and on any failure in this block
            licenseManager.release();
        }
    }

    // walks the cause chain till it finds a DrmRequestException
    // returns this exception or null
    public static LicenseSessionFactory.DrmRequestException findLicenseError(DrmSession.DrmSessionException sessionError) {
        // Starts from the cause, so the session exception itself is never returned, and stops at
        // the nearest match in the chain.
        Throwable cause = sessionError.getCause();

        while (cause != null) {
            if (cause instanceof LicenseSessionFactory.DrmRequestException) {
                return (LicenseSessionFactory.DrmRequestException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }
}
