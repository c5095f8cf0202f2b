/*
 * Menu item action that hides the menu by writing false to the shared state, then calls the
 * open-detail callback with its moment.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.Moment

internal class MomentMenuOpenDetail(
    private val onOpenDetail: (Moment) -> Unit,
    private val moment: Moment,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onOpenDetail(moment)
    }
}
