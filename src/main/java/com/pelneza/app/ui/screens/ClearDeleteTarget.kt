/*
 * Callback that clears the shared delete-target state, so no friend is left selected for deletion.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.Friend

private class ClearDeleteTarget(private val deleteTarget: MutableState<Friend?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
