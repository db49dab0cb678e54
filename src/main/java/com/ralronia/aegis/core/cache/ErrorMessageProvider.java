/*
 * Parses a JSON error-language config into two process-wide tables, error code to ErrorKey and
 * dictionary key to text, plus a left-to-right or right-to-left flag, all held by one lazily
 * created instance. loadErrorMessages caches each non-empty config under the language's URL
 * through ErrorLanguageStore and reuses the cached copy when given a null or empty one. It then
 * calls loadDirection, which reads the same config again through getString. translate and the two
 * map getters only read what the last load left behind.
 */
package com.ralronia.aegis.core.cache;

import android.content.Context;
import android.util.Log;

import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.config.ErrorKey;
import com.ralronia.aegis.core.util.VdoUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageProvider {

    private static final String DICTIONARY = "dictionary";
    private static final String ERRORS = "errors";
    private static final String CODES = "codes";
    private static final String KEY = "key";
    private static final String DIRECTION = "direction";
    private static final String LTR = "ltr";
    private static final String RTL = "rtl";

    private static final int DIRECTION_LTR = 0;
    private static final int DIRECTION_RTL = 1;

    private static final String TAG = "ErrorMdgProvider";

    private static volatile ErrorMessageProvider instance = null;

    /**
     * Integer codes map to ErrorKey values; ConcurrentHashMap lets the getters read from other
     * threads while a load runs.
     */
    private final ConcurrentHashMap errorMessages = new ConcurrentHashMap();
    private final ConcurrentHashMap dictionary = new ConcurrentHashMap();
    /**
     * Keeps its last value whenever a load returns early, e.g. for an incomplete language or a
     * config missing either top-level key.
     */
    private int direction = DIRECTION_LTR;

    private ErrorMessageProvider() {
    }

    /**
     * The class lock makes the null check and the creation atomic, so concurrent first callers
     * share one instance; the context is not stored.
     */
    synchronized public static ErrorMessageProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorMessageProvider();
        }
        return instance;
    }

    /**
     * Never creates the instance, so it returns null until getInstance has run once.
     */
    synchronized public static ErrorMessageProvider peekInstance(){
        return instance;
    }

    /**
     * A non-empty config is stored for the language's URL; a null or empty config
     * falls back to the one stored for that URL.
     */
    public void loadErrorMessages(String config, PlaybackInfo.ErrorMessageLanguage language) {
        boolean isErrorCodeLanguageAvailable = language != null
                && language.getId() != null && !language.getId().isEmpty()
                && language.getUrl() != null && !language.getUrl().isEmpty();

        // An incomplete language clears both tables, so messages from an earlier language are not
        // shown; the direction keeps its previous value.
        if (!isErrorCodeLanguageAvailable) {
            errorMessages.clear();
            dictionary.clear();
            return;
        }

        Map<Integer, ErrorKey> newMapping = new HashMap<Integer, ErrorKey>();
        Map<String, String> newDictionary = new HashMap<String, String>();
        String configValue = config;
        // A non-empty config is stored for the URL. A null or empty config falls back to the
        // stored value.
        if (configValue != null && !configValue.isEmpty()) {
            ErrorLanguageStore.INSTANCE.setConfigValue(language.getUrl(), configValue);
        }
        if (configValue == null || configValue.isEmpty()) {
            configValue = ErrorLanguageStore.INSTANCE.getConfigValue(language.getUrl());
        }
        // With no config given and none cached, the current tables and direction stay as they
        // were.
        if (configValue == null || configValue.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(configValue);
            // A config lacking "dictionary" or "errors" also leaves tables and direction
            // untouched.
            if (!root.has(DICTIONARY) || !root.has(ERRORS)) {
                return;
            }
            JSONArray errorsMapping = root.optJSONArray(ERRORS);
            for (int i = 0; i < (errorsMapping != null ? errorsMapping.length() : 0); i++) {
                JSONObject e = errorsMapping.getJSONObject(i);
                JSONArray codesArray = e.optJSONArray(CODES);
                for (int j = 0; j < (codesArray != null ? codesArray.length() : 0); j++) {
                    int code = codesArray.getInt(j);
                    // A code listed under two entries keeps the later entry's key because
                    // HashMap.put overwrites; an entry without a key gets the empty string from
                    // optString.
                    newMapping.put(code, new ErrorKey(code, e.optString(KEY)));
                }
            }
            JSONObject dictionaryMapping = root.optJSONObject(DICTIONARY);
            Iterator<String> key = dictionaryMapping != null ? dictionaryMapping.keys() : null;
            while (key != null && key.hasNext()) {
                String k = key.next();
                newDictionary.put(k, dictionaryMapping.optString(k));
            }
        } catch (Exception e1) {
            // A parse failure partway through only logs, so the entries read before it still
            // replace the tables below, and the direction is still loaded.
            VdoUtils.logError(TAG, Log.getStackTraceString(e1));
        }

        errorMessages.clear();
        errorMessages.putAll(newMapping);

        dictionary.clear();
        dictionary.putAll(newDictionary);
        // Passes the caller's original config rather than configValue, so getString repeats the
        // cache fallback on its own.
        loadDirection(config, language);
    }

    public int getDirection() {
        return direction;
    }

    public void loadDirection(String config, PlaybackInfo.ErrorMessageLanguage language) {
        String direction = getString(config, language, DIRECTION, "ltr");
        if (direction == null) {
            // no config available, the current direction is kept
            return;
        }
        // The match is case-sensitive: "RTL", any other value, and the "ltr" default for a missing
        // key all set left-to-right.
        if (RTL.equals(direction)) {
            this.direction = DIRECTION_RTL;
        }
        else {
            this.direction = DIRECTION_LTR;
        }
    }

    /**
     * Returns the live map, so a caller holding it sees later reloads and clears.
     */
    public Map getDictionary() {
        return dictionary;
    }

    public String translate(String key, String defaultValue) {
        // A missing key returns defaultValue; a present key can't map to null because
        // ConcurrentHashMap rejects null values.
        return dictionary.get(key) == null ? defaultValue : (String) dictionary.get(key);
    }

    public Map getErrorMessages() {
        return errorMessages;
    }

    /**
     * Returns null when neither the given nor a stored config is available.
     */
    private String getString(String config, PlaybackInfo.ErrorMessageLanguage language, String key, String defaultValue) {
        ErrorLanguageStore store = ErrorLanguageStore.INSTANCE;
        String finalConfig = config;
        // Any non-null config, even an empty one, records the language in the store.
        if (config != null) {
            store.saveErrorMessageLanguage(language);
        }
        if (finalConfig == null || finalConfig.isEmpty()) {
            finalConfig = store.getConfigValue(language.getUrl());
        }
        if (finalConfig == null || finalConfig.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(finalConfig);
            return json.optString(key, defaultValue);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            // Unparseable JSON yields the default, which for direction means left-to-right.
            return defaultValue;
        }
    }
}
