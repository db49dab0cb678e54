package com.ralronia.aegis.core.tracking

/**
 * Holds information about the playback of a video asset - viz. [trackingInfo], [videoID] and [report].
 * [toString] returns a JSON representation of this information.
 */
internal class PlaybackReport(
    private val videoID: String,
    private val trackingInfo: TrackingInfo,
    private val report: ReportHeader
) {
    /**
     * The JSON is built by plain concatenation with no escaping, so videoID must not contain
     * quotes or backslashes or the output is not valid JSON.
     */
    override fun toString(): String {
        return "{" +
                "\"videoID\":" + "\"" + videoID + "\"" + "," +
                "\"trackingInfo\":" + trackingInfo.toString() + "," +
                "\"report\":" + report.toString() +
                "}"
    }
}
