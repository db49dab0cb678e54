package com.ralronia.aegis.media

import java.io.Serializable

/** A poster image of a video and its height in pixels. */
data class Posters(var url: String = "", var height: Int = 0) : Serializable
