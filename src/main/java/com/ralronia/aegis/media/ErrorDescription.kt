/*
 * Holds a playback error's code, message and HTTP status and turns the code into a user-facing
 * message. Known codes map to fixed English advice prefixed with "Error: <code>. ". Any other code
 * gets a generic line translated through ErrorMessageProvider, falling back to English text when
 * no provider instance exists, followed by a retry hint or the raw message.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.cache.ErrorMessageProvider

data class ErrorDescription(
    @JvmField val errorCode: Int,
    @JvmField val errorMsg: String,
    @JvmField val httpStatusCode: Int
) {
    /**
     * For example, code 5113 gives "Error: 5113. Temporary service error. ...", while an unlisted,
     * non-retryable code 9999 without a provider gives " An error occurred: 9999 <errorMsg>".
     */
    fun getDisplayErrorMessage(): String {
        val prefix = "Error: $errorCode. "
        return when (errorCode) {
            1201, 1202 -> {
                "${prefix}Please make sure USB debugging is disabled. In \"Settings > " +
                        "System > Advanced > Developer options > Turn off USB debugging\""
            }
            1204 -> {
                "${prefix}Please make sure no external display is connected, then " +
                        "go back and retry the playback."
            }
            6197, 6198 -> {
                "${prefix}DRM error. Please try the video playback after restarting the " +
                        "phone and app."
            }
            // All these codes share one device-compatibility message; the first matching branch
            // wins, so a code must appear in only one branch.
            6172, 6190, 6155, 6186, 2021, 6161, 6166, 1220, 1253, 6156, 6177, 2022, 6157, 6196, 1250, 6181, 6178 -> {
                "${prefix}Phone is not compatible for secure playback. Kindly update your " +
                        "OS, restart the phone and app. If still not corrected, factory reset can" +
                        " be tried if possible."
            }
            5113, 5123, 5152 -> {
                "${prefix}Temporary service error. This should automatically" +
                        " resolve quickly. Please try playback again."
            }
            // These codes share their text with the branch for 2049, 2100 and 2102 further down.
            2018, 2013 -> {
                "${prefix}Please go back and retry the playback Or refresh the app."
            }
            5124, 5130, 5114, 5110 -> {
                "${prefix}Please check your internet connection and tap to retry"
            }
            4102 -> {
                "${prefix}Offline downloaded video not found. Please make sure the " +
                        "video was downloaded successfully and not deleted."
            }
            6187 -> {
                "${prefix}Downloaded video has expired. Kindly download the video again and check."
            }
            4101 -> {
                "${prefix}Invalid video parameters. For assistance, please contact the app developer."
            }
            // usually when video is deleted from cache of apps like cleaner and if some other app has deleted their video
            5160, 5161 -> {
                "${prefix}Downloaded media files have been accidentally deleted by some other app in your mobile." +
                        " Please download the video again and do not use cleaner apps."
            }
            5162 -> {
                "${prefix}Unable to access media file at resource. Please verify" +
                        " resource is correct and try again."
            }
            2049, 2100, 2102 -> {
                "${prefix}Please go back and retry the playback Or refresh the app."
            }
            6122, 6120, 6101 -> {
                "${prefix}Please try restarting your phone and the mobile app. Then retry " +
                        "the video playback. Error decoding video file."
            }
            6102 -> {
                "${prefix}Offline video download is not yet complete or it has failed. Please " +
                        "retry and make sure it is successfully downloaded."
            }
            5154 -> {
                "${prefix}Please reset your network settings and try again. Unable to establish connection."
            }
            5155 -> {
                "${prefix}License url failure."
            }
            else -> {
                // codes in the retryable set get a tap-to-retry hint, all others the raw message
                val displayMsg = StringBuilder()
                // The English fallback keeps its leading space, so an untranslated result starts
                // with a space.
                displayMsg.append(
                    ErrorMessageProvider.peekInstance()?.translate("ERROR_OCCURRED", " An error occurred")
                        ?: " An error occurred"
                ).append(": ").append(errorCode)
                    .append(
                        if (ErrorCodes.RETRYABLE_ERROR_CODES.contains(errorCode)) {
                            // peekInstance is called separately for each part, so each part falls
                            // back to English on its own.
                            ErrorMessageProvider.peekInstance()?.translate("TAP_TO_RETRY", " Tap to retry")
                                ?: " Tap to retry"
                        } else {
                            " $errorMsg"
                        })
                displayMsg.toString()
            }
        }
    }

    /**
     * This replaces the data-class form with a compact bracketed triple such as "[5113, msg,
     * 503]".
     */
    override fun toString(): String {
        return "[$errorCode, $errorMsg, $httpStatusCode]"
    }
}
