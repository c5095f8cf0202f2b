/*
 * Replaces the draft with each value passed in, unfiltered, including blank text.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateTextDraft(
    private val textDraftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String): Unit { textDraftState.value = text }
}
