/*
 * Drives the expanded Cast controller screen for the item now playing on the receiver. onCreate
 * reads a "meta" string from the media item's custom data into a LicenseValidator, derives a
 * PlayerOption and a caption list from it, then binds each control to the UI media controller or
 * hides it according to option flags. The chapter and speed pickers share one selection listener,
 * which tells them apart by list tag and then seeks or changes the playback rate. onResume fetches
 * the session manager asynchronously, and the volume dialog waits on it. The caption search dialog
 * starts a new search on every text change and reports back through CaptionSearchCallback.
 */
package com.ralronia.aegis.cast.internal

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.google.android.gms.tasks.Task
import com.ralronia.aegis.R
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.core.caption.CaptionSearcher
import com.ralronia.aegis.core.config.LicenseValidator
import com.ralronia.aegis.core.listener.OptionSelectListener
import com.ralronia.aegis.core.ui.ExpandedControllerBinding
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import com.ralronia.aegis.ui.view.internal.ListPickerDialog
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter

class CustomExpandedControlsActivity : ExpandedControllerActivity() {

    /**
     * Set in onCreate; the selection listener and updateCastDeviceName write to its views, so they
     * rely on onCreate having run first.
     */
    lateinit var binding: ExpandedControllerBinding
    private var optionsParser: LicenseValidator? = null
    private var playerOption: PlayerOption? = null
    /**
     * Filled in place during onCreate; caption search only ever reads element 0.
     */
    var captions: ArrayList<Caption>? = null
        private set
    /**
     * playbackSpeeds and speedLabels are parallel lists built in one pass by parsePlaybackSpeeds,
     * so the same index names the same speed in both.
     */
    private var playbackSpeeds: MutableList<Float>? = null
    /**
     * The initial 1 is replaced in onCreate by the index found for 1.0, or by null when no speed
     * options exist.
     */
    private var selectedSpeedIndex: Int? = 1
    private var speedLabels: MutableList<String>? = null
    private lateinit var castSessionManager: SessionManager
    /**
     * Shared by the chapter picker (tag 2) and the speed picker (tag 1); when there is no remote
     * media client, a selection does nothing.
     */
    private val selectionListener = object : OptionSelectListener {
        override fun onOptionSelected(selectable: Any?, position: Int, listTag: Int?) {
            if (null != uiMediaController.remoteMediaClient) {
                // list tag 2: chapters
                if (null != listTag && 2 == listTag) {
                    if (selectable is Chapter) {
                        try {
                            // Chapter start times are in seconds and Cast seeks in milliseconds,
                            // so a chapter at 90 s seeks to 90000.
                            val seekOptions = MediaSeekOptions.Builder()
                                .setPosition(selectable.startTime * 1000L)
                                .build()
                            uiMediaController.remoteMediaClient!!.seek(seekOptions)
                        } catch (_: Exception) {
                        }
                    }
                }
                // list tag 1: playback speeds
                if (listTag != null && 1 == listTag) {
                    if (selectable is Float) {
                        // Any failure here, such as a null index hitting the !! or an index
                        // outside the label list, is swallowed, and the label and rate stay as
                        // they were.
                        try {
                            selectedSpeedIndex = playbackSpeeds?.let {
                                PlayerUtils.findNearestIndex(it.toFloatArray(), selectable)
                            }
                            binding.speedText.text = "${speedLabels?.get(selectedSpeedIndex!!)}"
                            if (playbackSpeeds != null) {
                                val selectedSpeed = playbackSpeeds!![position]
                                uiMediaController.remoteMediaClient!!.setPlaybackRate(selectedSpeed.toDouble())
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters here: binding must be inflated before any view is bound, and options must
     * be parsed before the flags below are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ExpandedControllerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val remoteMediaClient: RemoteMediaClient? = uiMediaController.remoteMediaClient
        val customData = remoteMediaClient?.mediaInfo?.customData

        // If parsing throws, finish() is requested but the rest of onCreate still runs with
        // optionsParser null, so playerOption and every flag below read as null.
        try {
            optionsParser = LicenseValidator(customData?.getString("meta"))
        } catch (_: Exception) {
            finish()
        }
        playerOption = optionsParser?.toPlayerOption(null, null)

        // The list starts empty and getCaptions adds to it, so an item without captions leaves it
        // empty rather than null.
        captions = ArrayList()
        optionsParser?.getCaptions(captions)

        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.titleText,
            MediaMetadata.KEY_TITLE)
        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.subTitleText,
            MediaMetadata.KEY_SUBTITLE)


        val wm = getSystemService(WindowManager::class.java)
        // The window size becomes the requested dimensions of the background image through
        // ImageHints.
        val size = getWindowSize(wm!!)


        val imageHints = ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, size.x, size.y)


        uiMediaController.bindImageViewToImageOfCurrentItem(binding.thumbnailView,
            imageHints,
            R.drawable.vdo_logo_thumb)
        binding.muteButton.setOnClickListener {
            showVolumeDialog()
        }

        // Each flag is compared with false, so a null or missing option keeps its control shown
        // and bound.
        if (playerOption?.playerConfig?.options?.showProgressBar == false) {
            binding.seekBar.visibility = View.INVISIBLE
        } else {
            // The seek bar is refreshed from the stream position every 1000 ms.
            uiMediaController.bindSeekBar(binding.seekBar, 1000)
        }

        if (playerOption?.playerConfig?.options?.showTimeText == false) {
            binding.totalTimeText.visibility = View.INVISIBLE
            binding.seekTimeText.visibility = View.INVISIBLE
        } else {
            uiMediaController.bindTextViewToStreamPosition(binding.seekTimeText, true)
            uiMediaController.bindTextViewToStreamDuration(binding.totalTimeText)
        }
        if (playerOption?.playerConfig?.options?.showForward == false) {
            binding.forwardButton.visibility = View.INVISIBLE
        } else {
            // With no skipDuration the forward button stays visible but is never bound. The
            // metadata gives seconds and Cast steps in milliseconds.
            playerOption?.playerConfig?.options?.skipDuration?.let {
                uiMediaController.bindViewToForward(binding.forwardButton,
                    it * 1000L)
            }
        }
        if (playerOption?.playerConfig?.options?.showBackward == false) {
            binding.backwardButton.visibility = View.INVISIBLE
        } else {
            playerOption?.playerConfig?.options?.skipDuration?.let {
                uiMediaController.bindViewToRewind(binding.backwardButton,
                    it * 1000L)
            }
        }
        if (playerOption?.playerConfig?.options?.showPlayPauseBtn == false) {
            binding.playPauseButton.visibility = View.INVISIBLE
        } else {
            val playDrawable: Drawable =
                ResourcesCompat.getDrawable(this.resources, R.drawable.vdo_ic_play, null)!!
            val pauseDrawable: Drawable =
                ResourcesCompat.getDrawable(this.resources, R.drawable.vdo_ic_pause, null)!!
            val replayDrawable: Drawable =
                ResourcesCompat.getDrawable(this.resources, R.drawable.vdo_ic_pause, null)!!
            // No loading indicator view is passed, and false keeps the toggle visible while
            // loading.
            uiMediaController.bindImageViewToPlayPauseToggle(binding.playPauseButton,
                playDrawable,
                pauseDrawable,
                replayDrawable,
                null,
                false)
        }
        // The button is hidden when chapters are disabled or the list is empty; a null chapter
        // list keeps it shown, but a click then builds no dialog.
        if (playerOption?.playerConfig?.options?.showChapters == false) {
            binding.chaptersButton.visibility = View.GONE
        } else if (playerOption?.chapters?.let { it.size == 0 } == true) {
            binding.chaptersButton.visibility = View.GONE
        } else {
            binding.chaptersButton.setOnClickListener {
                val chapters: ArrayList<Chapter>? =
                    playerOption?.chapters?.let { it1 ->
                        ArrayList<Chapter>(
                            it1
                        )
                    }
                val tracksDialog: ListPickerDialog? =
                    chapters?.let {
                        // Tag 2 sends the pick to the chapter branch of selectionListener.
                        ListPickerDialog.newInstance(2,
                            "",
                            it)
                    }

                tracksDialog?.setActionCallback(selectionListener)
                tracksDialog?.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            }
        }

        // The search button and the captions button below share one rule: both are hidden when
        // caption search is disabled or no captions were parsed.
        if (playerOption?.playerConfig?.options?.enableCaptionSearch == false) {
            binding.captionSearchButton.visibility = View.GONE
        } else if (captions?.isEmpty() == true) {
            binding.captionSearchButton.visibility = View.GONE
        } else {
            binding.captionSearchButton.setOnClickListener {
                showCaptionSearchDialog()
            }
        }

        if (playerOption?.playerConfig?.options?.enableCaptionSearch == false) {
            binding.captionsButton.visibility = View.GONE
        } else if (captions?.isEmpty() == true) {
            binding.captionsButton.visibility = View.GONE
        } else {
            uiMediaController.bindViewToClosedCaption(binding.captionsButton)
        }

        // The speed control is shown only when conserveSpeedAcrossSession is not false.
        if (playerOption?.playerConfig?.options?.conserveSpeedAcrossSession == false) {
            binding.speedText.visibility = View.GONE
        } else {
            binding.speedText.setOnClickListener {
                val speeds: MutableList<Float>? = playbackSpeeds?.toMutableList()

                val speedDialog: ListPickerDialog? = speeds?.let {
                    // Tag 1 sends the pick to the speed branch, and the current index goes along
                    // as a string, which is "null" when no index is set.
                    ListPickerDialog.newInstance(1,
                        selectedSpeedIndex.toString(),
                        ArrayList(it))
                }
                speedDialog?.setActionCallback(selectionListener)
                speedDialog?.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            }
        }

        // Runs after the click listeners are attached, which is enough because the listeners read
        // these fields only when clicked.
        playbackSpeeds = parsePlaybackSpeeds(playerOption?.playerConfig?.options?.playbackSpeedOptions)

        selectedSpeedIndex =  playbackSpeeds?.let { PlayerUtils.findNearestIndex(playbackSpeeds!!.toFloatArray(),
            1.0f) }
        // The receiver is reset to normal speed each time the screen is created, which matches the
        // index chosen for 1.0 above.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.vdo_cast_expanded_menu, menu)
        // Adds the Cast route button to the menu item declared in the inflated menu.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * castSessionManager is assigned only once CastContext loads; until then showVolumeDialog
     * opens no dialog.
     */
    override fun onResume() {
        super.onResume()
        val castContextTask: Task<CastContext> = CastContext.getSharedInstance(this) { }
        castContextTask.addOnSuccessListener { castContext ->
            castSessionManager = castContext.sessionManager
            // Refreshes the device label on every resume, so a session started or ended while
            // paused shows up.
            val castSession = castContext.sessionManager?.currentCastSession
            updateCastDeviceName(castSession)
        }
    }

    /**
     * Builds a fresh dialog each time; the adapter, the error view and the seek-on-tap callback
     * all belong to this one dialog.
     */
    private fun showCaptionSearchDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val dialogView: View =
            inflater.inflate(R.layout.vdo_caption_search_dialog_view, null, false)
        val editText = dialogView.findViewById<SearchView>(R.id.et_search)!!
        editText.queryHint =
            PlayerUtils.getLocalizedText(this, "TYPE_HERE", R.string.vdo_type_here)
        val resultListView = dialogView.findViewById<RecyclerView>(R.id.rv_search_result)!!
        val errorTextView = dialogView.findViewById<AppCompatTextView>(R.id.tv_error_msg)!!
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        // Keeps the soft keyboard open so the user can type straight away.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val adapter = SubtitleSearchAdapter(this, false, 0,0) { cue ->
            cue?.let {
                // Cue start times are passed unscaled, so they are used as milliseconds, unlike
                // chapter start times.
                val seekOptions = MediaSeekOptions.Builder().setPosition(it.startTime).build()
                uiMediaController.remoteMediaClient!!
                    .seek(seekOptions)
                dialog.dismiss()
            }

        }
        resultListView.adapter = adapter
        resultListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // used to listen to search events
        editText.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the default handling; searching happens on every
            // text change instead.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query clears the results and hides the error, since a search for
                // nothing would show neither.
                if (newText.isNotEmpty()) {
                    val captionSearcher = CaptionSearcher()


                    // Only the first caption is searched, and the button that opens this dialog is
                    // hidden when the list is empty.
                    captionSearcher.search(captions?.get(0),
                        newText,
                        CaptionSearchCallback(errorTextView, adapter, this@CustomExpandedControlsActivity))

                } else {
                    adapter.clearCues()
                    errorTextView.visibility = View.GONE
                }
                return true
            }
        })

        // Layout direction is set only once the window exists, so both the dialog and the field
        // follow the locale's text direction.
        dialog.setOnShowListener {
            dialog.window!!.decorView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            editText.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        }
        dialog.show()
    }

    /**
     * Before API 30 this reads the default display's metrics; from API 30 on it uses the current
     * window bounds.
     */
    private fun getScreenSize(): Point {
        val size = Point()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val displayMetrics = DisplayMetrics()
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(displayMetrics)
            size.x = displayMetrics.widthPixels
            size.y = displayMetrics.heightPixels
        } else {
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            val metrics = wm.currentWindowMetrics
            size.x = metrics.bounds.width()
            size.y = metrics.bounds.height()
        }
        return size
    }

    /**
     * Below API 30 this falls back to getScreenSize; from API 30 on it returns the full width and
     * height of the current window bounds.
     */
    private fun getWindowSize(wm: WindowManager): Point {
        return  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getScreenSize()
        } else {
            val windowInsets = wm.currentWindowMetrics.windowInsets
            val insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets,
                window.decorView.rootView)
            val insets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            val cutout: DisplayCutoutCompat? = insetsCompat.displayCutout
            if (cutout != null) {
                Insets.max(insets,
                    Insets.of(cutout.safeInsetLeft, cutout.safeInsetTop,
                        cutout.safeInsetRight, cutout.safeInsetBottom))
            }
            Point(wm.currentWindowMetrics.bounds.width() ,
                wm.currentWindowMetrics.bounds.height())
        }
    }

    private fun showVolumeDialog() {
        // Until onResume's CastContext task succeeds there is no session manager, so a tap opens
        // nothing.
        if (!::castSessionManager.isInitialized) return
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        @SuppressLint("InflateParams") val dialogView: View =
            inflater.inflate(R.layout.vdo_cast_volume, null)
        val volSeekBar: SeekBar = dialogView.findViewById<SeekBar>(R.id.seek_bar_volume)!!
        dialogBuilder.setView(dialogView)
        val castAwareVolumizer = SeekBarCastAwareVolumizer(this, castSessionManager, volSeekBar)

        // The volumizer is registered as a lifecycle observer, so it follows this activity's
        // lifecycle.
        lifecycle.addObserver(castAwareVolumizer)
        dialogBuilder.create()
        dialogBuilder.setCancelable(true)
        dialogBuilder.show()
    }

    /**
     * Fills the playbackSpeeds and speedLabels fields and returns the field. A null or empty input
     * leaves both fields untouched and returns whatever playbackSpeeds held before, which is null
     * on the first call. Each entry is cast to Number, so a non-numeric entry throws.
     */
    private fun parsePlaybackSpeeds (playbackSpeedOptions: ArrayList<Any>?): MutableList<Float>? {
        if (playbackSpeedOptions != null && !playbackSpeedOptions.isEmpty()) {
            playbackSpeeds = mutableListOf()
            speedLabels = mutableListOf()

            for (speed in playbackSpeedOptions) {
                val propSpeed = (speed as Number).toDouble()
                playbackSpeeds?.add(propSpeed.toFloat())
                // speeds without a first decimal digit are labelled as whole numbers
                if ((10 * propSpeed).toInt().mod(10) == 0) {
                    speedLabels?.add(String.format("%sx", propSpeed.toInt()))
                } else {
                    speedLabels?.add(String.format("%sx", propSpeed.toFloat()))
                }
            }
        }
        return playbackSpeeds
    }

    /**
     * The label is the localized CONNECT_WITH prefix followed by the device's friendly name; a
     * missing session, device or name clears it to empty text.
     */
    private fun updateCastDeviceName(castSession: CastSession?) {
        if (castSession != null && castSession.castDevice != null) {
            if (!TextUtils.isEmpty(castSession.castDevice?.friendlyName)) {
                val deviceName = PlayerUtils.getLocalizedText(
                    this,
                    "CONNECT_WITH",
                    R.string.vdo_connect_with) + castSession.castDevice?.friendlyName
                binding.deviceNameText.text = deviceName
                uiMediaController.onPreloadStatusUpdated()
                return
            }
        }
        binding.deviceNameText.text = ""
    }
}
