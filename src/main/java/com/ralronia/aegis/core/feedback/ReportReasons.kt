package com.ralronia.aegis.core.feedback

import com.ralronia.aegis.R

/** The reasons a viewer can give in a playback report, as string resource ids, in picker order. */
internal enum class ReportReasons(private val codes: List<Int>) {
    /**
     * The only constant; the order of its list is the order shown in the picker.
     */
    reasons(
        listOf(
            R.string.vdo_report_does_not_start_playing,
            R.string.vdo_report_got_an_error_message,
            R.string.vdo_report_video_frame_dropping,
            R.string.vdo_report_audio_quality_poor,
            R.string.vdo_report_audio_video_out_of_sync,
            R.string.vdo_report_other,
        )
    );

    /**
     * Exposed as a read-only List.
     */
    fun codes(): List<Int> = codes
}
