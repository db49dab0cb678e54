/*
 * Fetches an offline DRM license for one download record through LicenseDownloader and passes the
 * result or error to an optional listener; it also releases a license by key set id. fetchLicense
 * runs synchronously on the caller's thread.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.drm.DrmSession;

import com.ralronia.aegis.core.download2.DownloadRecord;
import com.ralronia.aegis.core.download2.LicenseDownloader;
import com.ralronia.aegis.core.download2.LicenseResult;
import com.ralronia.aegis.core.download2.OptionsException;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.util.VdoUtils;

import org.json.JSONException;

public class OfflineLicenseHelper2 {
    private final Context context;
    private final DownloadRecord request;
    /**
     * Never reset, so each instance retries at most once over its lifetime.
     */
    private int retryCount = 0;
    private final LicenseListener listener;

    interface LicenseListener {
        void onLicense(LicenseResult result);
        void onError(OptionsException e);
    }

    /**
     * Without a listener, the fetched result goes nowhere except the log line.
     */
    public OfflineLicenseHelper2(Context context, DownloadRecord request) {
        this.context = context;
        this.request = request;
        listener = null;
    }

    public OfflineLicenseHelper2(Context context, DownloadRecord request, LicenseListener listener) {
        this.context = context;
        this.request = request;
        this.listener = listener;
    }

    public void fetchLicense() {
        try {
            DrmCallbackConfig config = LicenseDownloader.createSessionConfig(context, request);
            LicenseResult result = LicenseDownloader.fetchLicense(context, request, config);
            if (listener != null) {
                listener.onLicense(result);
            }
            VdoUtils.logInfo("OffLicHlpr", "lic done");
        } catch (OptionsException e) {
            // retried once for these two error codes
            if (retryCount == 0 &&
                    (e.errorCode == 2036 ||
                            e.errorCode == 2039)) {
                // The count is raised before the recursive call, so the retry cannot repeat.
                retryCount++;
                fetchLicense();
            } else if (listener != null) {
                listener.onError(e);
            }
        } catch (Exception e) {
            // Errors other than OptionsException are only logged; the listener is not told.
            Log.e("OffLicHlpr", Log.getStackTraceString(e));
        }
    }

    /**
     * Delegates directly; DRM session and JSON errors pass to the caller.
     */
    public void releaseLicense(byte[] keySetId) throws DrmSession.DrmSessionException, JSONException {
        LicenseDownloader.releaseLicense(context, keySetId, request);
    }
}
