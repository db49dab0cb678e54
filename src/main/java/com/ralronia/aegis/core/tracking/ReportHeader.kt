package com.ralronia.aegis.core.tracking

import org.json.JSONObject

/**
 * The viewer's part of a playback report: the chosen [reason] and the free-form [feedback].
 * [toString] returns a JSON representation of this information.
 */
internal class ReportHeader(private val reason: String, private val feedback: String) {
    override fun toString(): String {
        // Keys come out in reason then feedback order, and JSONObject escapes quotes and newlines.
        return JSONObject().put("reason", reason).put("feedback", feedback).toString()
    }
}
