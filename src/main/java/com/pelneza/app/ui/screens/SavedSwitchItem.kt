/*
 * Renders the saved-to-contacts switch row for a group from the shared settings state, and sends
 * each toggle to SavedToggleHandler.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SavedSwitchItem(mySettings: MutableState<MyGroupSettings?>, coroutineScope: CoroutineScope, groupId: Int) {
    // The switch shows unchecked until the settings have loaded, while the value is null.
    SwitchRow("保存到通讯录", mySettings.value?.saved ?: false, SavedToggleHandler(coroutineScope, groupId, mySettings))
}
