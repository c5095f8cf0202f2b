/*
 * Holds a resolved playable video URL with optional thumbnail, title and DASH stream URLs.
 */
package com.pelneza.app.ui.components

data class ResolvedVideo(
    val directUrl: String,
    val thumbnail: String?,
    val title: String?,
    // DASH separate streams
    val dashVideoUrl: String? = null,
    val dashAudioUrl: String? = null
)
