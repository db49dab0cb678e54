package com.ralronia.aegis.media

import org.json.JSONObject
import java.io.Serializable

/** A caption track of a video: where its file is, its language, label and whether it is the default. */
data class Caption(
    var url: String?,
    var lang: String,
    var label: String?,
    var isDefault: Boolean,
    var captionName: String?,
) : Serializable {
    companion object {
        /**
         * optString gives "" for a missing key, never null, so missing url, label or captionName
         * come back as "".
         */
        @JvmStatic
        fun fromJSON(json: JSONObject) = Caption(
            json.optString("url"),
            json.optString("lang"),
            json.optString("label"),
            json.optBoolean("isDefault"),
            json.optString("captionName"),
        )

        /**
         * org.json drops a key whose value is null, so a null url is omitted and reads back as ""
         * in fromJSON.
         */
        @JvmStatic
        fun toJSON(caption: Caption): JSONObject = JSONObject()
            .put("url", caption.url)
            .put("lang", caption.lang)
            .put("label", caption.label)
            .put("isDefault", caption.isDefault)
            .put("captionName", caption.captionName)
    }
}
