package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardResolveCallback(
    private val url: String,
    private val resolving: MutableState<Boolean>,
    private val resolved: MutableState<ResolvedVideo?>,
) : (Boolean, String?, String?, String?, String?, String?, String?) -> Unit {
    override fun invoke(success: Boolean, directUrl: String?, videoTitle: String?, thumbnail: String?, errorMessage: String?, dashVideoUrl: String?, dashAudioUrl: String?) {
        // Cleared first, so resolving ends even on failure or an empty result.
        resolving.value = false
        if (success) {
            // Without a directUrl, fall back to the original url when thumbnail is present.
            val info = if (!directUrl.isNullOrBlank()) {
                ResolvedVideo(directUrl, thumbnail, videoTitle, dashVideoUrl, dashAudioUrl)
            } else if (!thumbnail.isNullOrBlank()) {
                ResolvedVideo(url, thumbnail, videoTitle, null, null)
            } else {
                null
            }
            // With neither directUrl nor thumbnail non-blank, nothing is cached and resolved keeps
            // its earlier value.
            if (info != null) {
                resolveCache.put(url, info)
                resolved.value = info
            }
        }
    }
}
