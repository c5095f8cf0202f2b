/*
 * Confirm handler that passes onInvited a fresh list copied from the selected ids at the moment of
 * the click.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ConfirmInviteAction(private val onInvited: (List<Int>) -> Unit, private val selected: SnapshotStateList<Int>) : Function0<Unit> {
    override fun invoke() {
        onInvited(selected.toList())
    }
}
