/*
 * Closes the edit-remark dialog on dismiss, but ignores the request while a save is busy.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class DismissEditRemarkAction(
    private val busy: MutableState<Boolean>,
    private val showEditRemark: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) {
            showEditRemark.value = false
        }
    }
}
