/*
 * Builds parallel lists of quality label strings, one string per video track, from each track's
 * bitrate (plus bitrateOffset) or its dimensions. applyQualityLabels walks the configured label
 * types in order, picks a builder for each, and passes the result to appendLabels, which writes it
 * onto the tracks by index. Bitrate-based MB/hr and rounded-kbps values go through roundToDistinct
 * so that neighbouring tracks stay distinguishable.
 */
package com.ralronia.aegis.core.cache

import com.ralronia.PlaybackInfo
import com.ralronia.aegis.core.cache.BitrateFormat.roundSignificant
import com.ralronia.aegis.media.Track
import kotlin.math.min
import kotlin.math.roundToInt

class TrackLabelFormatter(private val bitrateOffset: Int) {
    private fun toGbMbLabels(list: List<Track>): List<String> {
        val map = list.map {
            // Example: bitrate+offset = 1,048,576 gives 7,680, then 7680*60/1024 = 450.0, labelled
            // "450 MB/hr". Values of 1024 or more are divided by 1024 and shown as GB/hr.
            val bitrateData = (it.bitrate + bitrateOffset) * 60 / ((1024 * 8))
            (bitrateData.toDouble() * 60 / 1024 * 10).roundToInt() / 10.0
        }
        return SignificantDigits.roundToDistinct(map).map {
            if (it.toFloat() >= 1024) (BitrateFormat.formatDecimal((it.toFloat() / 1024).toDouble()) + " GB/hr")
            else BitrateFormat.formatDecimal(it.toDouble()) + " MB/hr"
        }
    }

    private fun kbpsLabels(list: List<Track>): List<String> {
        return list.map {
            val value = (it.bitrate + bitrateOffset) / 1024.0
            "${Math.rint(value).toInt()} kbps"
        }
    }

    private fun relativeQualityLabels(list: List<Track>): List<String> {
        return list.map {
            val value = (it.bitrate + bitrateOffset) / 1024.0
            // The largest value is "High" and the smallest is "Low". The others are "Medium", or
            // "Medium N" when there are not exactly three tracks, where N is the 1-based rank
            // among the middle values. Bitrates 1, 2, 3 and 4 give Low, Medium 1, Medium 2, High.
            // A single track matches the maximum and becomes "High".
            when (value) {
                list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                    .sorted()
                    .last() -> "High"
                list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                    .sorted()
                    .first() -> "Low"
                else -> if (list.size == 3) "Medium" else {
                    val bitrates = list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                        .sorted()
                    val subBitrates = bitrates.subList(1, bitrates.size - 1)
                    "Medium ${subBitrates.indexOf(value) + 1}"
                }
            }
        }
    }

    private fun heightLabels(list: List<Track>): List<String> {
        // Uses the smaller side, so a 1080x1920 portrait track is labelled "1080p".
        return list.map { "${Math.min(it.width, it.height)}p" }
    }

    private fun roundedKbpsLabels(list: List<Track>): List<String> {
        val map = list.map {
            // Math.rint rounds ties to even, so 2.5 kbps becomes 2 before roundToDistinct.
            Math.rint((it.bitrate + bitrateOffset) / 1024.0)
        }
        return SignificantDigits.roundToDistinct(map).map {
            BitrateFormat.formatDecimal(it) + " kbps"
        }
    }

    private fun resolutionClassLabels(list: List<Track>): List<String> {
        return list.map {
            // The classes use the smaller dimension: 1920x1080 gives 1080, which falls in [1080,
            // 1301), so "FHD".
            val min = Math.min(it.width, it.height)
            if (min <= 700) "SD"
            else if (701 <= min && min < 1080) "HD"
            else if (1080 <= min && min < 1301) "FHD"
            else if (1301 <= min && min < 1901) "2K"
            else "4K"
        }
    }

    private fun hqLqLabels(list: List<Track>): List<String> {
        return list.map {
            val value = (it.bitrate + bitrateOffset) / 1024.0
            // Same ranking as relativeQualityLabels, with HQ, LQ and SD in place of High, Low and
            // Medium.
            when (value) {
                list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                    .sorted()
                    .last() -> "HQ"
                list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                    .sorted()
                    .first() -> "LQ"
                else -> if (list.size == 3) "SD" else {
                    val bitrates = list.map { item -> (item.bitrate + bitrateOffset) / 1024.0 }
                        .sorted()
                    val subBitrates = bitrates.subList(1, bitrates.size - 1)
                    "SD ${subBitrates.indexOf(value) + 1}"
                }
            }
        }
    }

    /*
    * Appends the labels of each label type in qualityTrackLabel
    * to the labels of the video tracks
    * */

    fun applyQualityLabels(
        videoTracks: List<Track>,
        qualityTrackLabel: PlaybackInfo.QualityTrackLabels,
        fileSize: Long
    ) {
        // A null labelList adds nothing. Unmatched label types, and MB when fileSize is 0, are
        // skipped without touching the labels.
        qualityTrackLabel.labelList?.forEach {
            val labels: List<String> = when (it) {
                PlaybackInfo.QualityLabels.MB -> megabyteLabels(videoTracks, fileSize) ?: return@forEach
                PlaybackInfo.QualityLabels.STANDARD_HQ -> hqLqLabels(videoTracks)
                PlaybackInfo.QualityLabels.NATURAL -> relativeQualityLabels(videoTracks)
                PlaybackInfo.QualityLabels.ROUNDED_kbps -> roundedKbpsLabels(videoTracks)
                PlaybackInfo.QualityLabels.STANDARD_HD -> resolutionClassLabels(videoTracks)
                PlaybackInfo.QualityLabels.kbps -> kbpsLabels(videoTracks)
                PlaybackInfo.QualityLabels.GB_PER_HOUR -> toGbMbLabels(videoTracks)
                PlaybackInfo.QualityLabels.PIXELS -> heightLabels(videoTracks)
                PlaybackInfo.QualityLabels.DIMENSION -> dimensionLabels(videoTracks)
                else -> return@forEach
            }
            appendLabels(videoTracks, labels, qualityTrackLabel.separator)
        }
    }

    private fun dimensionLabels(list: List<Track>): List<String> {
        return list.map { "${it.width}x${it.height}" }
    }

    private fun megabyteLabels(list: List<Track>, fileSize: Long): List<String>? {
        if (fileSize == 0L) return null
        // fileSize is divided by 1000 with long division, so values below 1000 give 0 MB. Example:
        // bitrate+offset = 8,388,608 and fileSize = 10,000 give 10 "MB".
        val fileSizeData = fileSize / 1000
        return list.map { "${Math.round((it.bitrate + bitrateOffset) * fileSizeData.toDouble() / (1024 * 1024 * 8))} MB" }
    }

    /**
     * labels must have at least as many entries as videoTracks, because each track reads
     * labels[index].
     */
    private fun appendLabels(videoTracks: List<Track>, labels: List<String>, separator: String) {
        var index = 0
        videoTracks.forEach { track ->
            if (track.label == null || track.label?.length == 0) track.label = "" + labels[index]
            else {
                val barStr = separator.trim()
                // Splitting on "" yields the single characters of the trimmed separator. The first
                // character goes before the new label and the second after it, so "()" turns "Old"
                // into "Old ( New )". A separator of " | " gives "Old | New".
                val barSplit = barStr.split("")
                val indexLabel = barSplit.filter { it.isNotEmpty() }.getOrNull(0) ?: ""
                val barLabel = barSplit.filter { it.isNotEmpty() }.getOrNull(1) ?: ""
                track.label = track.label.toString() + " $indexLabel " + labels[index]
                if (barLabel.isNotEmpty()) track.label = track.label.toString() + " $barLabel"
            }
            index += 1
        }
    }


    companion object SignificantDigits {
        /**
         * Rounds the given numbers to the smallest number of significant digits, from 2 up to the fewest digits of
         * any number in the list, at which they are all distinct. If no such rounding exists, the numbers are
         * returned unrounded.
         * @see BitrateFormat.roundSignificant
         */
        fun roundToDistinct(numbers: List<Number>): List<Double> {
            var doubles = numbers.map { it.toDouble() }
            val leastDigits =
                doubles.fold(Int.MAX_VALUE) { acc, double -> min(acc, BitrateFormat.countSignificantDigits(double)) }
            // If any number is 0, leastDigits is 0 and the loop does not run. Example: [1234,
            // 1250] have 4 and 3 digits, so i runs 2..3. At i = 2 they become 1200 and 1300
            // (HALF_UP), which are distinct, so those values are returned.
            for (i in 2..leastDigits) {
                val roundedNums = numbers.map { it.toDouble().roundSignificant(i) }
                if (isDistinct(roundedNums)) {
                    doubles = roundedNums
                    break
                }
            }
            return doubles.map { it.toDouble() }
        }

        /**
         * Checks if items in list are distinct.
         */
        private fun isDistinct(list: List<Double>) = list.toSet().count() == list.size
    }
}
