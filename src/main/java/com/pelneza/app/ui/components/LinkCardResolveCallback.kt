package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardResolveCallback(
    private val url: String,
    private val resolving: MutableState<Boolean>,
    private val resolved: MutableState<ResolvedVideo?>,
) : (Boolean, String?, String?, String?, String?, String?, String?) -> Unit {
    override fun invoke(p1: Boolean, p2: String?, p3: String?, p4: String?, p5: String?, p6: String?, p7: String?) {
        // Cleared first, so resolving ends even on failure or an empty result.
        resolving.value = false
        if (p1) {
            // Without a resolved first value, fall back to the original url when p4 is present.
            val info = if (!p2.isNullOrBlank()) {
                ResolvedVideo(p2, p4, p3, p6, p7)
            } else if (!p4.isNullOrBlank()) {
                ResolvedVideo(url, p4, p3, null, null)
            } else {
                null
            }
            // With neither p2 nor p4 non-blank, nothing is cached and resolved keeps its earlier
            // value.
            if (info != null) {
                resolveCache.put(url, info)
                resolved.value = info
            }
        }
    }
}
