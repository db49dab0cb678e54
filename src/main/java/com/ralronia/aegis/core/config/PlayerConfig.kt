/*
 * Bundles an id, a theme and player options, each nullable with a default.
 */
package com.ralronia.aegis.core.config

data class PlayerConfig(
    val id: String? = "",
    val theme: String? = "",
    val options: PlayerOptions? = PlayerOptions()
)
