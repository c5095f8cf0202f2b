/*
 * A toggle callback for the saved switch that passes each new checked value to updateMySetting
 * under the "saved" key, along with the group and the shared settings state.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SavedToggleHandler(
    private val coroutineScope: CoroutineScope,
    private val groupId: Int,
    private val mySettings: MutableState<MyGroupSettings?>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        coroutineScope.updateMySetting(groupId, mySettings, "saved", checked)
    }
}
