package com.ralronia.aegis.cast.internal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LiveData
import com.google.android.gms.cast.framework.CastContext
import com.ralronia.aegis.R
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.ui.view.internal.FunctionObserver

/**
 * Shown in place of the player controls while a Cast session is connected: the Cast device, the
 * title of the media on it, and a button that asks to load this screen's media on the device.
 */
class CastConnectView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Asked to load the current media on the Cast device. */
    interface CastVideoPlayerListener {
        fun onLoadRequested()
    }

    private val deviceText: TextView
    private val titleText: TextView
    private val loadButton: Button
    private var listener: CastVideoPlayerListener? = null
    private var castContext: CastContext? = null
    private var title: LiveData<String>? = null

    // Observers are matched by this function, so a new FunctionObserver around it removes the old.
    private val showTitle: (Any?) -> Unit = { value ->
        titleText.text = value as String?
        if (value != null) {
            // Once a title arrives, the load button stays hidden, even where setCastState had
            // shown it.
            loadButton.visibility = View.GONE
        }
    }

    /**
     * The layout must hold all three ids; requireViewById throws if one is missing.
     */
    init {
        inflate(context, R.layout.vdo_cast_connect_view, this)
        deviceText = ViewCompat.requireViewById<TextView>(this, R.id.vdo_cast_device_text)
        titleText = ViewCompat.requireViewById<TextView>(this, R.id.vdo_cast_title_text)
        loadButton = ViewCompat.requireViewById<Button>(this, R.id.vdo_cast_load_button)
        loadButton.setOnClickListener { listener?.onLoadRequested() }
    }

    fun setCastVideoPlayerListener(listener: CastVideoPlayerListener?) {
        this.listener = listener
    }

    fun setCastContext(castContext: CastContext?) {
        this.castContext = castContext
    }

    /**
     * Shows the connected state: the device name, and the load button unless the device already
     * plays the media of this playbackInfo; the title follows [title] while connected.
     */
    fun setCastState(connected: Boolean, playbackInfo: String?, title: LiveData<String>?) {
        // The fresh FunctionObserver matches the one added by the previous call, so the old title
        // source stops updating this view.
        this.title?.removeObserver(FunctionObserver(showTitle))
        this.title = null
        // Cleared on every call, so a new title source that has not emitted yet shows no stale
        // title.
        titleText.text = ""
        if (!connected) {
            deviceText.text = ""
            loadButton.visibility = View.GONE
            return
        }
        val session = castContext?.sessionManager?.currentCastSession
        val deviceName = session?.castDevice?.friendlyName
        // Empty when the device has no name, so the "connect with" prefix never shows alone.
        deviceText.text = if (deviceName.isNullOrEmpty()) "" else
            PlayerUtils.getLocalizedText(context, "CONNECT_WITH", R.string.vdo_connect_with) + deviceName
        // Null with no session, no loaded media or no custom data; optString gives "" when the key
        // is missing.
        val castPlaybackInfo = session?.remoteMediaClient?.mediaInfo?.customData?.optString("playbackInfo")
        // Hidden only when the device already plays this exact playbackInfo; a null playbackInfo
        // always shows the button.
        loadButton.visibility = if (playbackInfo != null && playbackInfo == castPlaybackInfo) View.GONE else View.VISIBLE
        this.title = title
        // observeForever follows no lifecycle, so this observer stays until the next setCastState
        // call removes it.
        title?.observeForever(FunctionObserver(showTitle))
    }
}
