/*
 * Gathers cached per-method usage counts, posts them as one JSON object to a usage-logging
 * endpoint, and clears the cache only after a successful response. doWork reads the records from
 * CacheStore, folds them into a map keyed by class and method, wraps that with device and package
 * details, and hands the payload to postUsageLog. Every return path reports success, so
 * WorkManager does not retry, and unsent records stay cached for a later run.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.response.HttpResponse;
import com.ralronia.aegis.core.model.UsageRecord;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {

    private static final String TAG = ApiUsageDataSyncer.class.getName();

    public ApiUsageDataSyncer(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Reduces the reply to a pass/fail flag; MalformedURLException is an IOException, so the catch
     * in doWork covers a bad URL as well as a network failure.
     */
    private boolean postUsageLog(JSONObject payload) throws MalformedURLException {
        URL url = new URL("https://stats.example/api/usage/log/");
        HttpResponse response = new NetworkClient(getApplicationContext()).post(url, payload.toString());

        Log.i(TAG, "response: " + response);
        return response.isSuccessful();
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        CacheStore cacheStore = CacheStore.getInstance(getApplicationContext());
        List<UsageRecord> records = cacheStore.getUsageRecords();

        JSONObject payload = new JSONObject();
        JSONObject fns = new JSONObject();
        for (UsageRecord record : records) {
            try {
                // Keys are "Class.method", e.g. a record for Player.play with count 4 yields
                // "Player.play": 4; two records with the same key leave only the later count,
                // because put replaces.
                fns.put(String.format(Locale.US, "%s.%s", record.getClassName(), record.getMethodName()), record.count);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        // return SUCCESS when there's nothing to post to the loggers
        if (records.isEmpty()) {
            return Result.success();
        }

        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();

        // A JSONException here is only logged, and the partly filled payload is still sent.
        try {
            payload.put("device_id", deviceId);
            payload.put("package_name", packageName);
            payload.put("sdk_version", "1.29.8");
            payload.put("os", "android");
            payload.put("device_type", DeviceInfo.getDeviceType(context));
            payload.put("api_level", Build.VERSION.SDK_INT);
            payload.put("fns", fns);
        } catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        try {
            // Clearing after the post, not before, means a rejected request loses no records.
            if (postUsageLog(payload)) {
                cacheStore.clearUsageRecords();
            }
            return Result.success();
        } catch (IOException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            return Result.success();
        }

    }

}
