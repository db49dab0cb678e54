/*
 * Groups caption text and background colors, four paddings, a maximum font size and a scale
 * factor.
 */
package com.ralronia.aegis.core.config

data class CaptionGlobalStyle(
    val color: String?,
    val backgroundColor: String?,
    val paddingLeft: Float,
    val paddingTop: Float,
    val paddingRight: Float,
    val paddingBottom: Float,
    val captionMaxFont: Float,
    val captionScaleFactor: Float
)
