/*
 * A no-argument callback that stores the bound member's id in the given selection state, replacing
 * any earlier choice.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMember

private class TransferOwnerSelectAction(
    private val member: ChatMember,
    private val selectedId: androidx.compose.runtime.MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = member.id
    }
}
