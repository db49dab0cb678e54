/*
 * A serializable chapter entry: a title and its start time.
 */
package com.ralronia.aegis.media

import java.io.Serializable

data class Chapter(var title: String, var startTime: Int) : Serializable
