/*
 * Hands the trimmed text to onSave and then calls onDismiss, so the dialog closes without waiting
 * for any save result.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class TextInputSave(
    private val onSave: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val textState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSave(textState.value.trim())
        onDismiss()
    }
}
