/*
 * Provides stateless helpers for a media player's UI and playback setup. These include building
 * the about and feedback dialogs, mapping settings keys to icons and localized titles, formatting
 * sizes, durations and track labels, checking decoder and cast support, and detecting a React
 * Native or Flutter wrapper through reflection. Localized text always goes through
 * getLocalizedText, which takes a resource string as the fallback. Init params travel inside a
 * MediaItem as a Base64 string: encodeInitParams produces it, and extractInitParams and
 * decodeInitParams reverse it. The only mutable state held by the object itself is castState.
 */
package com.ralronia.aegis.core.cache

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Parcel
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.R
import com.ralronia.aegis.core.http.NetworkClient
import com.ralronia.aegis.core.http.ResponseCallback
import com.ralronia.aegis.core.tracking.PlaybackReport
import com.ralronia.aegis.core.tracking.ReportHeader
import com.ralronia.aegis.core.tracking.TrackingInfo
import com.ralronia.aegis.core.feedback.ReportReasons
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.player.VdoInitParams

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlayerUtils{
    /**
     * Holds one cast state for every user of this object. It starts at NO_DEVICES_AVAILABLE, and
     * no method in this object reads or writes it.
     */
    var castState = CastState.NO_DEVICES_AVAILABLE

    /**
     * Builds the bottom-sheet about dialog, fills its text views, wires the close icon to dismiss,
     * shows it and returns the already-showing dialog.
     */
    fun showAboutPlayerDialog(context: Context): Dialog {
        val feedbackDialog = BottomSheetDialog(context, R.style.NoBackgroundDialogTheme)
        feedbackDialog.setContentView(R.layout.vdo_about_player_dialog_view)
        val closeimageview = feedbackDialog.findViewById<ImageView>(R.id.iv_close)
        val VersionTextView = feedbackDialog.findViewById<AppCompatTextView>(R.id.tvVersion)
        val SecureVideoStreamingTextView = feedbackDialog.findViewById<AppCompatTextView>(R.id.tvSecureVideoStreaming)
        SecureVideoStreamingTextView?.text = PlayerUtils.getLocalizedText(
            context,
            "SECURE_VIDEO_STREAMING",
            R.string.vdo_secure_video_ralronia
        )

        closeimageview?.setOnClickListener{
            feedbackDialog.dismiss()
        }

        VersionTextView?.text = "1.29.8"

        // Expands the sheet fully once it is shown, so the whole content is visible at once. The
        // `!!` assumes the material layout contains the design_bottom_sheet frame.
        feedbackDialog.setOnShowListener {
            val parentLayout =
                feedbackDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            val behaviour = BottomSheetBehavior.from(parentLayout!!)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }

        feedbackDialog.show()
        return feedbackDialog
    }
    /**
     * Matches by checking whether settingName is a substring of each key, in this order, and the
     * first hit wins. For example, "Search" matches only "captionSearch", and "caption" already
     * matches "captions" before "captionSearch" is tried. The comparison is case-sensitive.
     */
    fun getSettingIconRes(settingName: String): Int {
        return when {
            "captions".contains(settingName) -> {
                R.drawable.vdo_ic_outline_closed_caption_off_24
            }

            "aboutPlayer".contains(settingName) -> {
                R.drawable.vdo_ic_about
            }

            "speed".contains(settingName) -> {
                R.drawable.vdo_ic_video_speed
            }

            "quality".contains(settingName) -> {
                R.drawable.vdo_ic_outline_high_quality_24
            }

            "chapters".contains(settingName) -> {
                R.drawable.vdo_ic_chapters
            }

            "clearOfflineVideos".contains(settingName) -> {
                R.drawable.vdo_ic_outline_delete_forever_24
            }

            "feedback".contains(settingName) -> {
                R.drawable.vdo_ic_feedabck
            }

            "captionSearch".contains(settingName) -> {
                R.drawable.vdo_ic_baseline_manage_search_24
            }

            "saveOffline".contains(settingName) -> {
                R.drawable.vdo_ic_outline_save_offline_24
            }

            else -> {
                // Returns 0 for an unrecognised name, which callers get instead of a drawable id.
                return 0
            }
        }
    }

    /**
     * Uses the same substring-and-order matching as getSettingIconRes, so a name yields the title
     * that belongs to the icon it would get. An unrecognised name yields an empty title.
     */
    fun getSettingTitle(context: Context, settingName: String): String {
        return when {
            "captions".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "CAPTIONS",
                    R.string.vdo_captions
                )
            }
            "aboutPlayer".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "ABOUT_PLAYER",
                    R.string.vdo_about_player
                )
            }
            "speed".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "SPEED",
                    R.string.vdo_video_speed
                )
            }
            "quality".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "VIDEO_QUALITY",
                    R.string.vdo_video_quality
                )
            }
            "chapters".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "CHAPTERS",
                    R.string.vdo_chapters
                )
            }
            "clearOfflineVideos".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "CLEAR_OFFLINE_VIDEOS",
                    R.string.vdo_clear_offline_videos
                )
            }
            "feedback".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "FEEDBACK",
                    R.string.vdo_feedback
                )
            }
            "captionSearch".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "CAPTION_SEARCH",
                    R.string.vdo_caption_search
                )
            }
            "saveOffline".contains(settingName) -> {
                PlayerUtils.getLocalizedText(
                    context,
                    "SAVE_OFFLINE",
                    R.string.vdo_save_offline
                )
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Loads the resource string first and passes it as the default, together with the key, to
     * ErrorMessageProvider's translate. Whatever translate returns is the result.
     */
    @JvmStatic
    fun getLocalizedText(context: Context, key: String?, defaultResId: Int): String {
        val defaultText = context.getString(defaultResId)
        return ErrorMessageProvider.getInstance(context).translate(key, defaultText)
    }

    fun formatFileSize(avgBitRate: Int, duration: Long): String {
        // Duration is in milliseconds and truncated to whole seconds first, and the bit rate is
        // divided by 8, so the result is in bytes. Example: 2,000,000 bps for
        // 90,500 ms gives 2,000,000 * 90 / 8 = 22,500,000 bytes, about 21 MB. Int times Long is
        // computed as Long, so large products do not overflow.
        val sizeBytes = avgBitRate * (duration/1000) /8

        if (sizeBytes != 0L){
            val formatSize = sizeBytes/ (1024.0f * 1024.0f)
            // Bands are in MiB. Any non-zero size under 1 MiB prints "1 MB", and 1 up to 1000 MiB
            // prints a whole number of MB. At 1000 MiB or more the value switches to GB, so 1000
            // MiB gives 0.977 GB, which rounds to "1.0 GB".
            return when {
                formatSize < 1 -> {
                    String.format(Locale.US, "%1\$d MB", 1)
                }
                formatSize < 1000 -> {
                    String.format(Locale.US, "%1\$.0f MB", formatSize)
                }
                else -> {
                    val df = DecimalFormat("#.#")
                    df.roundingMode = RoundingMode.CEILING
                    // The value is rounded to one decimal by hand and printed with one decimal: 1536
                    // MiB gives "1.5 GB".
                    String.format(
                        Locale.US, "%.1f GB", ((formatSize/1024).toDouble() * 10).roundToInt() / 10.0
                    )
                }
            }
        }else{
            // A zero product, from a zero bit rate or a duration under 1000 ms, prints "-" instead
            // of a size.
            return "-"
        }
    }
    /**
     * Hours are dropped by the modulo, so 3725 seconds gives 62 minutes, which becomes 2, and the
     * result is "02:05". A null input leaves the "00:00" default.
     */
    fun formatMinutesSeconds(seconds: Int?): String {
        var result = "00:00"
        try {
            if (seconds != null) {
                val min = seconds / 60 % 60
                val sec = seconds % 60
                result = String.format(Locale.US, "%02d:%02d", min, sec)
            }
        } catch (ack: Exception) {
        }
        return result
    }

    /**
     * Reports true for every UI mode type other than television, including desk, car and watch
     * modes.
     */
    private fun isNotTelevision(context: Context): Boolean {
        val uiModeService = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uiModeService.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        return false
    }

    /**
     * Requires both a non-TV device and a Play services result of SUCCESS. The cast context is
     * still requested afterwards, even when the first checks already failed, and any exception it
     * throws forces false.
     */
    fun isCastAvailable(context: Context): Boolean {
        val notTelevision = isNotTelevision(context)
        var result = notTelevision &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        // getSharedInstance throws when the cast options are not configured
        try {
            CastContext.getSharedInstance(context)
        } catch (ex: Exception) {
            result = false
        }
        return result
    }
    /**
     * Reads the system resources rather than the app's own, so an app-level locale override is
     * ignored. It returns the first locale of the device list as a BCP 47 tag such as "en-US".
     */
    @JvmStatic
    fun getDeviceLocaleTag(): String = Resources.getSystem().configuration.locales[0].toLanguageTag()

    /**
     * Fills an empty RunningAppProcessInfo with the state of the calling process, and counts only
     * IMPORTANCE_FOREGROUND as foreground. Visible but not focused states return false.
     */
    @Suppress("DEPRECATION")
    fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * BigDecimal(double) keeps the exact binary value, so HALF_UP acts on it. For example, 2.675
     * is stored slightly below that value and rounds to 2.67.
     */
    fun roundToTwoDecimals(value: Double): Double {
        val decimal = BigDecimal(value).setScale(2, RoundingMode.HALF_UP)
        return decimal.toDouble()
    }

    /**
     * Tries an object first, then an array. Any text that parses as either counts as JSON, and
     * text that parses as neither returns false.
     */
    fun isJson(meta: String): Boolean {
        try {
            JSONObject(meta)
        } catch (e: Exception) {
            try {
                JSONArray(meta)
            } catch (ae: Exception) {
                // neither a JSON object nor a JSON array
                return false
            }
        }
        return true
    }

    /**
     * Scans linearly, comparing absolute differences. An empty array throws on the first read,
     * because index 0 is read before the loop.
     */
    @JvmStatic
    fun findNearestIndex(refArray: FloatArray, value : Float): Int {
        var nearest = 0
        var minDistance = Math.abs(refArray[0] - value)
        val ln = refArray.size
        for (i in 1 until ln) {
            val distance = Math.abs(refArray[i] - value)
            // The strict comparison keeps the earlier index on ties. For [0.5, 1.0, 1.5] and 1.25,
            // both index 1 and index 2 are 0.25 away, so the result is 1.
            if (distance < minDistance) {
                minDistance = distance
                nearest = i
            }
        }
        return nearest
    }

    /**
     * A null path does nothing. A missing file and a failed delete are only logged, and nothing is
     * thrown or returned to the caller.
     */
    @JvmStatic
    fun deleteFile(filePath: String?) {
        filePath?.let {
            val path = File(it)
            if (path.exists()) {
                val deleted = path.delete()
                if (!deleted) {
                    Log.e("Utils", "Failed to delete file: $it")
                }
            } else {
                Log.e("Utils", "File does not exist: $it")
            }
        }
    }

    /**
     * Returns false only when decoders exist and none of them passes the checks below. Every
     * exception, including a null sample MIME type hitting `!!`, yields true.
     */
    fun isFormatSupported(context: Context, format: Format): Boolean {
        try {
            val mediaCodecSelector = MediaCodecSelector.DEFAULT
            // Asks the default selector for secure decoders only, with tunneling not required.
            val decoderInfos = mediaCodecSelector.getDecoderInfos(format.sampleMimeType!!, true,false)

            if (decoderInfos.isEmpty()) return true // no decoder listed for this codec

            for (decoderInfo in decoderInfos) {
                if (decoderInfo.isFormatSupported(format)) {
                    val width = format.width
                    val height = format.height
                    val frameRate = format.frameRate

                    // Landscape or square formats are checked against the decoder's size and
                    // frame-rate limits. Portrait formats skip that check and only need to fit
                    // within the screen.
                    if (width >= height) { // landscape
                        if (decoderInfo.isVideoSizeAndRateSupportedV21(width, height, frameRate.toDouble())) {
                            return true
                        }
                    } else { // portrait
                        if (fitsScreen(context, width, height)) {
                            return true
                        }
                    }
                }
            }
            return false
        } catch (e: Exception) {
            // on any exception treat the format as supported (default case)
            return true
        }
    }

    /**
     * Compares width to width and height to height with no rotation. On API 30 and later it uses
     * the current window bounds, and on older versions it uses the default display's metrics.
     */
    private fun fitsScreen(context: Context, width: Int, height: Int): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = wm.currentWindowMetrics
            val bounds = windowMetrics.bounds
            return bounds.width() >= width && bounds.height() >= height
        } else {
            wm.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels >= width && displayMetrics.heightPixels >= height
        }
    }

    /**
     * Builds the feedback form in code: a reason picker above a two-line comment box, inside an
     * AlertDialog that is shown immediately and returned. Submitting posts a report, and
     * discarding only dismisses.
     */
    fun showFeedbackDialog(context: Context, mOtp: String, mPlaybackInfo: String): Dialog {
        var selectedReasonIndex = 0
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL

        val wrapContent = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // Margins and the picker's 400 height are raw pixels, not dp, so they look different
        // across screen densities.
        wrapContent.setMargins(50, 0, 50, 0)

        val nParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                400
        )
        nParams.setMargins(50, 0, 50, 0)

        val reasonPicker = NumberPicker(context)
        reasonPicker.layoutParams = nParams
        // The picker's values are indices into ReportReasons.reasons.codes(). Six reasons give a
        // range from 0 to 5.
        reasonPicker.maxValue = ReportReasons.reasons.codes().size - 1
        reasonPicker.minValue = 0
        val reasonCodes = ReportReasons.reasons.codes()
        // Each code is treated as a string resource id and replaced by its localized label. Any id
        // not listed shows as an empty entry in the picker.
        reasonPicker.displayedValues = reasonCodes.map { feedbackUiText ->
            when (feedbackUiText) {
                R.string.vdo_report_does_not_start_playing ->
                    PlayerUtils.getLocalizedText(context, "REPORT_DOES_NOT_START_PLAYING", R.string.vdo_report_does_not_start_playing)
                R.string.vdo_report_got_an_error_message ->
                    PlayerUtils.getLocalizedText(context, "REPORT_GOT_AN_ERROR_MESSAGE", R.string.vdo_report_got_an_error_message)
                R.string.vdo_report_video_frame_dropping ->
                    PlayerUtils.getLocalizedText(context, "REPORT_VIDEO_FRAME_DROPPING", R.string.vdo_report_video_frame_dropping)
                R.string.vdo_report_audio_quality_poor ->
                    PlayerUtils.getLocalizedText(context, "REPORT_AUDIO_QUALITY_POOR", R.string.vdo_report_audio_quality_poor)
                R.string.vdo_report_audio_video_out_of_sync ->
                    PlayerUtils.getLocalizedText(context, "REPORT_AUDIO_VIDEO_OUT_OF_SYNC", R.string.vdo_report_audio_video_out_of_sync)
                R.string.vdo_report_other ->
                    PlayerUtils.getLocalizedText(context, "REPORT_OTHER", R.string.vdo_report_other)
                else -> ""
            }
        }.toTypedArray()
        reasonPicker.wrapSelectorWheel = true
        // The captured local keeps the last scrolled index. If the user never scrolls, it stays 0,
        // the first reason.
        reasonPicker.setOnValueChangedListener { _, _, newVal -> selectedReasonIndex = newVal }

        // Adding free-form text comment
        val comment = EditText(context)
        comment.layoutParams = wrapContent
        comment.setBackgroundResource(R.drawable.vdo_input_box_bg)
        comment.textSize = 16.0f
        comment.hint = PlayerUtils.getLocalizedText(context, "ENTER_YOUR_FEEDBACK", R.string.vdo_enter_your_feedback)
        comment.maxLines = 2

        layout.addView(reasonPicker)
        layout.addView(comment)

        // The reason is read with context.getString, so the report carries the resource text
        // rather than the translated label shown in the picker. The current comment text is then
        // sent as the free-form feedback.
        val feedbackSubmitListener = DialogInterface.OnClickListener { dialog, i ->
            val selectedReason = context.getString(ReportReasons.reasons.codes()[selectedReasonIndex])

            val playerFeedback = comment.text.toString()

            reportPlayback(context, buildFeedbackReport(selectedReason, playerFeedback, mOtp, mPlaybackInfo))
            dialog.dismiss()
        }
        val feedbackDiscardListener = DialogInterface.OnClickListener { dialog, i ->
            // nothing to do, just dismiss
            dialog.dismiss()
        }

        // Alert dialog builder
        return AlertDialog.Builder(context)
                .setPositiveButton(PlayerUtils.getLocalizedText(context, "SUBMIT", R.string.vdo_submit), feedbackSubmitListener)
                .setNegativeButton(PlayerUtils.getLocalizedText(context, "DISCARD", R.string.vdo_discard), feedbackDiscardListener)
                .setView(layout)
                .setTitle(PlayerUtils.getLocalizedText(context, "FEEDBACK_ABOUT_PLAYER", R.string.vdo_feedback_about_player))
                .setIcon(R.drawable.vdo_logo_thumb)
                .show()
    }

    /**
     * Nests the otp and playback info as tracking info and the reason and comment as the header.
     * The string form of PlaybackReport becomes the request body.
     */
    private fun buildFeedbackReport(selectedReason: String, playerFeedback: String, mOtp: String, mPlaybackInfo: String): String {
        val trackingInfo = TrackingInfo(mOtp, mPlaybackInfo)
        val reportHeader = ReportHeader(selectedReason, playerFeedback)
        val report = PlaybackReport(mPlaybackInfo, trackingInfo, reportHeader)
        return report.toString()
    }

    /**
     * Creates a new NetworkClient for each report and sends a null body as an empty string. The
     * post is asynchronous and its outcome goes to ReportCallback.
     */
    private fun reportPlayback(context: Context, jsonRequest: String?) {
        val url = URL("https://www.player-reports.example/api/playback/report")
        val httpClient = NetworkClient(context)
        httpClient.postAsync(url, jsonRequest ?: "", ReportCallback())
    }


    fun formatDuration(millis: Int): String {
        if (millis < 0) {
            // invalid input return zero representation
            return "00:00"
        }
        // The input is in milliseconds: 3,725,000 gives 3725 s, which
        // prints as "01:02:05". Hours appear only when non-zero, and minutes are always printed,
        // as "00:" when zero.
        val sec = millis / 1000
        val hr = sec / 3600
        val min = sec % 3600 / 60
        val ssec = sec % 60
        var result = ""
        // Hours are padded only below 10 and never wrap. For example, 36,000,000 ms prints
        // "10:00:00" and 360,000,000 ms prints "100:00:00".
        if (hr > 0) {
            result += if (hr < 10) {
                "0$hr:"
            } else {
                "$hr:"
            }
        }
        if (min > 0) {
            result += if (min < 10) {
                "0$min:"
            } else {
                "$min:"
            }
        } else {
            result += "00:"
        }
        if (ssec < 10) {
            result += "0$ssec"
        } else {
            result += ssec
        }
        return result
    }

    /**
     * All three callbacks are empty, so a success, an error code and an I/O failure all end
     * silently.
     */
    internal class ReportCallback : ResponseCallback {

        override fun onResponse(code: Int, responseBody: String) {
        }

        override fun onErrorResponse(code: Int, errorMessage: String) {
        }

        override fun onFailure(exception: IOException) {
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// debounce method ///////////////////////////////////////////////////////

    fun debounce(
        delayMillis: Long,
        coroutineScope: CoroutineScope,
        destinationFunction: (Any?) -> Unit
    ): (Any?) -> Unit {
        // Each returned function keeps its own job and last element in this closure, so separate
        // debounce calls do not share state.
        var debounceJob: Job? = null
        var savedElement: Any? = null

        return { element: Any? ->
            savedElement = element

            // Only the first call in a window starts a job, and later calls only replace
            // savedElement. With a 300 ms delay and calls at 0, 100 and 200 ms, the destination
            // runs once at about 300 ms with the third element. A call after that starts a new
            // window.
            if (debounceJob == null || debounceJob?.isCompleted == true) {
                debounceJob = coroutineScope.launch {
                    delay(delayMillis)
                    destinationFunction(savedElement)
                }
            }
        }
    }

    /**
     * Returns true only when that class can be loaded, and false otherwise. It never returns null
     * despite the nullable type.
     */
    fun isFlutterPresent(): Boolean? {
        return try {
            // should be present in flutter-sdk only
            Class.forName("com.ralronia.flutter.vdoplayer.BuildConfig")
            true
        } catch (ex: Exception) {
            false
        }
    }

    // name and version of the hybrid sdk wrapping this player, if any
    @Throws(JSONException::class)
    fun getHybridSdkInfo(): JSONObject? {
        // Returns null when no wrapper class is found. Otherwise it returns the toolkit name,
        // version name and version code.
        val sdkInfo = detectHybridSdk() ?: return null
        return JSONObject()
            .put("name", sdkInfo.toolkit.toolkitName)
            .put("version", sdkInfo.versionName)
            .put("versionCode", sdkInfo.versionCode)
    }

    /**
     * React Native is checked first, so if both wrappers are present, React Native is reported.
     * Any failure in a lookup, not only a missing class, moves on to the next toolkit or to null.
     */
    private fun detectHybridSdk(): SdkInfo? {
        return try {
            readSdkInfo(SdkInfo.Toolkit.REACT_NATIVE)
        } catch (e: Exception) {
            try {
                readSdkInfo(SdkInfo.Toolkit.FLUTTER)
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * Reads two public static fields by reflection. Passing null to get works because static
     * fields need no instance.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    private fun readSdkInfo(toolkit: SdkInfo.Toolkit): SdkInfo {
        val buildConfigClass = Class.forName(toolkit.buildConfigClassName)
        val versionNameField = buildConfigClass.getField("VDO_VERSION_NAME")
        val versionCodeField = buildConfigClass.getField("VDO_VERSION_CODE")
        // A field holding a different type throws ClassCastException here, and detectHybridSdk
        // treats that like a missing toolkit.
        val versionName = versionNameField.get(null) as String
        val versionCode = versionCodeField.get(null) as Int
        return SdkInfo(toolkit, versionName, versionCode)
    }

    /**
     * Marshals the parcelable into raw Parcel bytes and Base64-encodes them. The bytes follow the
     * platform Parcel format, so they are only meant to be decoded by decodeInitParams on the same
     * kind of runtime.
     */
    @JvmStatic
    fun encodeInitParams(vdoInitParams: VdoInitParams): String {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(vdoInitParams, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        // Base64.DEFAULT inserts line breaks, and decoding with the same flag accepts them.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * Reverses encodeInitParams. The bytes are loaded into a fresh parcel, rewound, read with the
     * class's own loader, and the parcel is recycled after the read.
     */
    @JvmStatic
    fun decodeInitParams(vdoInitParamsBase64: String): VdoInitParams? {
        val bytes = Base64.decode(vdoInitParamsBase64, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0) // need to reset pointer before reading created item
        // API 34 and later use the typed overload. Earlier versions use the deprecated untyped one
        // with the same class loader.
        val vdoInitParams = if(Build.VERSION.SDK_INT >= 34) {
            parcel.readParcelable(VdoInitParams::class.java.classLoader, VdoInitParams::class.java)
        } else {
            @Suppress("DEPRECATION")
            parcel.readParcelable<VdoInitParams>(VdoInitParams::class.java.classLoader)
        }
        parcel.recycle()
        return vdoInitParams
    }

    /**
     * Returns null when the metadata has no extras or no "vdoInitParams" string. Otherwise it
     * decodes the string produced by encodeInitParams.
     */
    @JvmStatic
    fun extractInitParams(mediaItem: MediaItem): VdoInitParams? {
        return mediaItem.mediaMetadata.extras?.getString("vdoInitParams")?.let {
            decodeInitParams(it)
        }
    }

    /**
     * A non-empty track label wins. Otherwise the bit rate plus encryptedOffset is shown in units
     * of 1024 bps, and when mediaItemSize is non-zero a file size is appended.
     */
    @JvmStatic
    fun formatTrackLabel(track: Track, encryptedOffset: Int, mediaItemSize: Long): String {
        return if (!track.label.isNullOrEmpty()) track.label!!
        else {
            if (mediaItemSize == 0L)
                // For example, bitrate 1,000,000 plus offset 24,000 gives 1,024,000 / 1024 =
                // "1000kbps". With mediaItemSize 60,000, formatFileSize treats it as milliseconds
                // and returns 7,680,000 bytes, so the label becomes "1000kbps  •  7 MB".
                String.format(Locale.US, "%s", "${(track.bitrate + encryptedOffset) / 1024}kbps")
            else String.format(
                Locale.US,
                "%s  \u2022  %s",
                "${(track.bitrate + encryptedOffset) / 1024}kbps",
                formatFileSize(track.bitrate + encryptedOffset, mediaItemSize)
            )
        }
    }

    /**
     * Skips entry 0 and checks at most entries 1 to 14 of the current thread's stack. A match is a
     * substring of any frame's method name.
     */
    fun stackContains(methodName: String): Boolean {
        Thread.currentThread().stackTrace.let { stackTrace ->
            return (1 until stackTrace.size.coerceAtMost(15)).any { stackTrace[it].methodName.contains(methodName) }
        }
    }

    /**
     * Chapter start times are in seconds and are scaled to ms to compare with startTime and
     * endTime. A chapter is kept only if it starts within the inclusive range. If no chapter
     * starts inside the range, the result is empty.
     */
    @JvmStatic
    fun clipChapters(startTime: Long, endTime: Long, chapters: java.util.ArrayList<Chapter>?): ArrayList<Chapter> {
        val clippedChapters = ArrayList<Chapter>()
        if (!chapters.isNullOrEmpty()) {
            var isStartUpdated = false //use this flag for adding missing chapter at startTime
            for (j in chapters.indices) {
                val currentChapterStartTime = chapters[j].startTime.toLong() * 1000
                if (startTime <= currentChapterStartTime && currentChapterStartTime <= endTime) {
                    if (!isStartUpdated) //first chapter inside the clipped range
                    { // add missing chapter with start at given start time
                        // For example, with chapters A at 0 s, B at 60 s and C at 120 s, clipping
                        // to 90,000 to 150,000 ms first keeps C (j = 2). B's title is then added
                        // at offset 0, so the clip does not begin without a chapter.
                        if (j > 0 && startTime > 0) { // give chapter name at startTime = prev chapter's title and reOffset = 0,
                            val missChapter = Chapter(chapters[j - 1].title, 0)
                            clippedChapters.add(missChapter) // added missing chapter
                        }
                        isStartUpdated = true // start of the clipped range handled
                    }
                    // Offsets are seconds from the clip start, and integer division drops any
                    // remainder. C at 120,000 ms minus 90,000 ms gives 30.
                    val reOffset =((currentChapterStartTime - startTime).toInt() / 1000)
                    val chapter = Chapter(chapters[j].title, reOffset)
                    clippedChapters.add(chapter)
                }
            }
        }
        return clippedChapters
    }

    /**
     * Carries the toolkit found by readSdkInfo together with the version name and code read from
     * its BuildConfig fields.
     */
    private class SdkInfo(val toolkit: Toolkit, val versionName: String, val versionCode: Int) {

        /**
         * Each entry pairs the name written into the JSON with the class name used for the
         * reflective lookup. The lookup order comes from detectHybridSdk, not from the order of
         * these entries.
         */
        enum class Toolkit(val toolkitName: String, val buildConfigClassName: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig")
        }
    }

    enum class DrmSecurityLevel {
        L1,
        L3,
        NOT_SET
    }
}
