/*
 * Stores error-message language settings as JSON strings keyed by language id in private
 * SharedPreferences, with a separate AegisPreferences store for plain config values. initialize
 * must run first: until then every getter returns null and every setter does nothing. A lookup
 * tries the exact id, then the id without its region, then any stored key that starts with that
 * base followed by a dash.
 */
package com.ralronia.aegis.core.cache

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.ralronia.PlaybackInfo.ErrorMessageLanguage
import com.ralronia.aegis.core.util.AegisPreferences
import com.ralronia.aegis.core.util.VdoUtils
import org.json.JSONException
import org.json.JSONObject

object ErrorLanguageStore {

    private var preferences: SharedPreferences? = null
    private var configStore: AegisPreferences? = null

    /**
     * Returns the first non-empty string whose key starts with the prefix plus a dash, so "en"
     * matches "en-GB"; when several keys match, the map's iteration order decides which one wins.
     */
    private fun findByKeyPrefix(prefix: String): String? {
        val prefixWithDash = "$prefix-"
        val allEntries = preferences?.all ?: return null

        for ((key, value) in allEntries) {
            if (key.startsWith(prefixWithDash) && value is String && isNonEmpty(value)) {
                return value
            }
        }
        return null
    }

    private fun lookupLanguage(languageId: String?): String? {
        if (languageId == null || languageId.isEmpty()) return null

        var result = preferences?.getString(languageId, null)
        if (isNonEmpty(result)) return result

        // For example, "pt-BR" falls back to the key "pt" and then to any "pt-" key such as
        // "pt-PT".
        val stripped = stripRegion(languageId)
        result = preferences?.getString(stripped, null)
        if (isNonEmpty(result)) return result

        result = findByKeyPrefix(stripped)
        return if (isNonEmpty(result)) result else null
    }

    private fun isNonEmpty(str: String?): Boolean = !str.isNullOrEmpty()

    fun initialize(context: Context) {
        // Only the first call opens the stores, and contexts passed later are ignored.
        if (preferences == null) {
            preferences = context.applicationContext.getSharedPreferences("vdo_language_config", Context.MODE_PRIVATE)
            configStore = AegisPreferences(context)
        }
    }

    fun getErrorMessageLanguage(languageId: String?): ErrorMessageLanguage? {
        val jsonStr = lookupLanguage(languageId)
        if (jsonStr != null) {
            try {
                val json = JSONObject(jsonStr)
                val id = json.optString("id")
                val url = json.optString("url")
                return ErrorMessageLanguage.newBuilder().setId(id).setUrl(url).build()
            } catch (e: JSONException) {
                // A malformed stored value is logged and treated as absent, so the method returns
                // null.
                VdoUtils.logError(ErrorLanguageStore::class.java.name, Log.getStackTraceString(e))
            }
        }
        return null
    }

    fun getConfigValue(key: String): String? {
        return configStore?.getValue(key)
    }

    private fun stripRegion(languageId: String): String {
        val dashIndex = languageId.indexOf('-')
        return if (dashIndex == -1) languageId else languageId.substring(0, dashIndex)
    }

    private fun savePreference(key: String, value: String) {
        preferences?.let {
            val editor = it.edit()
            editor.putString(key, value)
            editor.apply()
        }
    }

    fun setConfigValue(key: String, language: String) {
        configStore?.putValue(key, language)
    }

    fun saveErrorMessageLanguage(language: ErrorMessageLanguage) {
        val json = JSONObject()
        try {
            json.put("id", language.id)
            json.put("url", language.url)
            // The value is saved under the id itself, which is the first key that lookupLanguage
            // tries.
            savePreference("" + language.id, json.toString())
        } catch (ignored: JSONException) {
        }
    }
}
