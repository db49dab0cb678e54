/*
 * Shows the outcome of a subtitle search. An error makes the message view visible and fills it
 * with a localized string chosen by the error type. A result hides the message view and hands the
 * cues to the adapter.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

class SubtitleSearchCallback internal constructor(
    private val textView: AppCompatTextView,
    private val adapter: SubtitleSearchAdapter,
    private val parentView: VdoPlayerBaseControlView
) : SubtitleSearchListener {

    override fun onError(error: SubtitleSearchListener.Error?) {
        textView.visibility = View.VISIBLE
        // Each known error passes its own key and string resource to getLocalizedText. A null or
        // other error still shows the view, but with empty text.
        when (error) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> textView.text = PlayerUtils.getLocalizedText(parentView.context, "CAPTION_NOT_SELECTED", R.string.vdo_caption_not_selected)
            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> textView.text = PlayerUtils.getLocalizedText(parentView.context, "UNABLE_TO_PARSE_CAPTION_FILE", R.string.vdo_unable_to_parse_caption_file)
            SubtitleSearchListener.Error.INVALID_FILE_URL -> textView.text = PlayerUtils.getLocalizedText(parentView.context, "INVALID_FILE_URL", R.string.vdo_invalid_file_url)
            SubtitleSearchListener.Error.NETWORK_ERROR -> textView.text = PlayerUtils.getLocalizedText(parentView.context, "NETWORK_ERROR", R.string.vdo_network_error)
            else -> { textView.text =  ""}
        }
    }

    override fun onResult(result: List<SubtitleCue>?) {
        textView.visibility = View.GONE
        // The result goes to the adapter unchanged, even when it is null or empty.
        adapter.setCues(result)
    }

}
