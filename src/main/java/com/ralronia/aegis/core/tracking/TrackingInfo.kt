/*
 * Compares two instances by both token and playbackInfo, with a hashCode that combines the same
 * two fields so it stays consistent with equals. toString writes the token under the JSON key
 * "otp".
 */
package com.ralronia.aegis.core.tracking

/**
 * Holds the [token] and [playbackInfo] for a video asset.
 * [toString] returns a JSON representation of this information.
 */
internal class TrackingInfo(private val token: String, private val playbackInfo: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TrackingInfo) {
            return false
        }
        if (token != other.token) {
            return false
        }
        if (playbackInfo != other.playbackInfo) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination of the two field hashes.
        var result = token.hashCode()
        result = 31 * result + playbackInfo.hashCode()
        return result
    }

    override fun toString(): String {
        return "{" +
                "\"otp\":" + "\"" + token + "\"" + "," +
                "\"playbackInfo\":" + "\"" + playbackInfo + "\"" +
                "}"
    }
}
