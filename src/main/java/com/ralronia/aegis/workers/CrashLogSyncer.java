/*
 * Uploads cached crash records as a JSON array with one object per crash, each carrying device
 * details from DeviceInfo, the record's own fields, an upload timestamp and optional toolkit info.
 * doWork computes the shared values once, loops over the records, and posts the array through
 * postCrashLogs. The cache is cleared only when the server reports success. Every return path
 * yields success, so WorkManager does not retry a failed upload and the records wait in the cache
 * for a later run.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.model.CrashRecord;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.response.HttpResponse;
import com.ralronia.aegis.core.session.SessionIdProvider;
import com.ralronia.aegis.core.cache.PlayerUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {

    private static final String TAG = CrashLogSyncer.class.getName();

    public CrashLogSyncer(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns whether the reply was successful; a MalformedURLException from the URL is an
     * IOException and is caught in doWork.
     */
    private boolean postCrashLogs(JSONArray payload) throws MalformedURLException {
        URL url = new URL("https://stats.example/api/crash/log");
        HttpResponse response = new NetworkClient(getApplicationContext()).post(url, payload.toString());
        Log.i(TAG, response.toString());
        return response.isSuccessful();
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        CacheStore cacheStore = CacheStore.getInstance(context);
        List<CrashRecord> records = cacheStore.getCrashRecords();
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        JSONArray payload = new JSONArray();

        // One upload time serves the whole batch, in UTC with a literal Z suffix and the US locale
        // so the digits do not change with device settings, e.g. 14:05:09 UTC gives a time part of
        // T14:05:09Z.
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(timezone);
        String reportTime = format.format(new Date());

        // Toolkit info is fetched once; if it fails the variable stays null and the toolkit key is
        // left out of every crash object instead of aborting the upload.
        JSONObject crashToolkitVersions = null;
        try {
            crashToolkitVersions = PlayerUtils.INSTANCE.getHybridSdkInfo();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        for (CrashRecord record : records) {
            JSONObject crash = new JSONObject();
            // A JSONException skips payload.put, so the failing record is left out of the array
            // while the others are still sent.
            try {
                crash.put("device_id", deviceId);
                crash.put("package_name", packageName);
                crash.put("sdk_version", record.getSdkVersion());
                crash.put("dev", DeviceInfo.DEVICE);
                crash.put("man", DeviceInfo.MANUFACTURER);
                crash.put("model", DeviceInfo.MODEL);
                crash.put("brand", DeviceInfo.BRAND);
                crash.put("prod", DeviceInfo.PRODUCT);
                crash.put("type", DeviceInfo.getDeviceType(context));
                crash.put("primary_abi", DeviceInfo.getPrimaryAbi());
                crash.put("secondary_abi", DeviceInfo.getSecondaryAbi());
                crash.put("is_debug", DeviceInfo.isDebuggable(context));
                crash.put("is_signed", DeviceInfo.isReleaseBuild(context));
                crash.put("vendor", DeviceInfo.getInstallerName(context));
                crash.put("api_level", Build.VERSION.SDK_INT);

                crash.put("stack_trace", record.getStackTrace());
                crash.put("crash_time", record.getCrashTime());
                crash.put("crash_data", record.getCrashData());
                crash.put("upload_time", reportTime);
                crash.put("is_handled", record.isHandled());
                // Every object in the batch gets the same session id, taken at upload time from
                // SessionIdProvider and not from the record.
                crash.put("sdkSessionId", SessionIdProvider.getInstance().getInitialId());
                if (crashToolkitVersions != null) crash.put("toolkit", crashToolkitVersions);
                payload.put(crash);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        // An empty array means either there were no cached records or every record failed to
        // serialize; in both cases the network is not used.
        if (payload.length() == 0) return Result.success(); // succeed when nothing to report
        try {
            if (postCrashLogs(payload)) {
                cacheStore.clearCrashRecords();
            }
            return Result.success();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return Result.success();
        }
    }

}
