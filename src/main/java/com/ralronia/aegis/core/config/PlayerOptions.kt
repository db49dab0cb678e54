/*
 * Holds the player's feature switches and tuning values in one data class. Every field has a
 * default, so a caller names only the settings it changes. Most fields are nullable, so passing an
 * explicit null replaces the default and readers must handle it. The exceptions are
 * showClearStorageOption, the two lists and qualityTrackLabel, which are never null.
 */
package com.ralronia.aegis.core.config

import com.ralronia.PlaybackInfo

/**
 * The two ArrayList fields are mutable, so a shared instance can still change after construction,
 * and data class equality compares those lists by content.
 */
data class PlayerOptions(
    val primaryColor: String? = "",
    val showTimeText: Boolean? = true,
    val showPlayPauseBtn: Boolean? = true,
    val showProgressBar: Boolean? = true,
    val showSpeedControl: Boolean? = true,
    val showQualityControl: Boolean? = true,
    val showCaptionsControl: Boolean? = true,
    val enableCaptionSearch: Boolean? = true,
    val showFullScreen: Boolean? = true,
    val showVolume: Boolean? = true,
    val showForward: Boolean? = true,
    val showBackward: Boolean? = true,
    val hideControlsOnPause: Boolean? = false,
    val enableLockControls: Boolean? = true,
    val enableDoubleTapSkip: Boolean? = true,
    val enableAutoResume: Boolean? = true,
    val confirmBeforeAutoResume: Boolean? = true,
    val enableSaveOffline: Boolean? = false,
    val skipDuration: Int? = 10000,
    val showReplayAtEnd: Boolean? = true,
    val showScrubbingPreview: Boolean? = false,
    val showChapters: Boolean? = true,
    val enablePip: Boolean? = false,
    val enableChromecast: Boolean? = false,
    val showCastWhenDeviceReady: Boolean? = false,
    val conserveQualityAcrossSession: Boolean? = false,
    val conserveSpeedAcrossSession: Boolean? = false,
    val conserveSelectedCaptionLanguage: Boolean? = false,
    val showClearStorageOption: Boolean = false,
    val collapseInSettings: ArrayList<Any> = ArrayList(),
    val playbackSpeedOptions: ArrayList<Any> = ArrayList(),
    val qualityTrackLabel: PlaybackInfo.QualityTrackLabels = PlaybackInfo.QualityTrackLabels.newBuilder().build(),
    val captionGlobalStyle: CaptionGlobalStyle? = null
)
