/*
 * Shows the outcome of one caption search in the search dialog's views. A failure reveals the
 * error text and fills it with a localized message picked by error kind. A result hides that text
 * and passes the cues to the adapter that fills the result list.
 */
package com.ralronia.aegis.cast.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter

internal class CaptionSearchCallback (
    private val errorText: AppCompatTextView,
    private val adapter: SubtitleSearchAdapter,
    private val activity: CustomExpandedControlsActivity) : SubtitleSearchListener {

    override fun onError(error: SubtitleSearchListener.Error?) {
        errorText.visibility = View.VISIBLE
        when (error) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> {
                errorText.text = PlayerUtils.getLocalizedText(activity, "CAPTION_NOT_SELECTED", R.string.vdo_caption_not_selected)
            }
            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> {
                errorText.text = PlayerUtils.getLocalizedText(activity, "UNABLE_TO_PARSE_CAPTION_FILE", R.string.vdo_unable_to_parse_caption_file)
            }
            SubtitleSearchListener.Error.INVALID_FILE_URL -> {
                errorText.text = PlayerUtils.getLocalizedText(activity, "INVALID_FILE_URL", R.string.vdo_invalid_file_url)
            }
            SubtitleSearchListener.Error.NETWORK_ERROR -> {
                errorText.text = PlayerUtils.getLocalizedText(activity, "NETWORK_ERROR", R.string.vdo_network_error)
            }
            else -> {
                // A null error, or any kind not listed above, still leaves the error view visible,
                // only with empty text.
                errorText.text = ""
            }
        }
    }

    override fun onResult(result: MutableList<SubtitleCue>?) {
        errorText.visibility = View.GONE
        // The cue list goes to the adapter as given, even when null, and replaces whatever an
        // earlier query showed.
        adapter.setCues(result)
    }
}
