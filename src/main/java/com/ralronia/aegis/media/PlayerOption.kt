/*
 * Bundles one media item's metadata and player configuration; every field has a default, and the
 * chapter, caption and poster lists can be reassigned and start empty.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.config.PlayerConfig

data class PlayerOption(
    val mediaId: String? = "",
    val title: String? = "",
    val duration: Long? = 0L,
    val aspectRatio: Double? = 0.0,
    val audioOnly: Boolean = false,
    var chapters: ArrayList<Chapter>? = ArrayList(),
    var captions: ArrayList<Caption>? = ArrayList(),
    var posters: ArrayList<Posters>? = ArrayList(),
    val playerConfig: PlayerConfig? = PlayerConfig(),
    val scrubbingPreviewUrl: String? = ""
)
