package com.ralronia.aegis.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class to manage preferences locally
 */
public class AegisPreferences {
    private static final String SHARED_PREFERENCES_NAME = "com_ralronia_aegis";

    private SharedPreferences prefs;

    /**
     * Holds the first instance created; later getInstance calls reuse it whatever context they
     * pass.
     */
    private static AegisPreferences instance;

    /**
     * Get an instance of the Aegis Preferences
     *
     * @param context The Context of which this is being called
     * @return the instance of the AegisPreferences
     */
    public static AegisPreferences getInstance(Context context) {
        // Not synchronized, so concurrent first calls may build more than one instance; each reads
        // the same preferences file.
        if (instance == null) instance = new AegisPreferences(context);
        return instance;
    }

    public AegisPreferences(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Save a value locally with a string type given a key
     * @param key The key to be reference afterwards
     * @param value The value to be saved
     */
    public void putValue(String key, String value) {
        // apply writes to disk asynchronously; the in-memory value is visible to getValue at once.
        prefs.edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Retrieve a value from the locally stored key given one
     * @param key The key for which the value is associated
     * @return Value associated with the key
     */
    public String getValue(String key) {
        // Returns null when the key has never been stored.
        return prefs.getString(key, null);
    }
}
