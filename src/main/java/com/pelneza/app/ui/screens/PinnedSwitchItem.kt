/*
 * Renders the pinned-chat switch row for a group from the shared settings state, and sends each
 * toggle to PinnedChangeHandler.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PinnedSwitchItem(mySettings: MutableState<MyGroupSettings?>, coroutineScope: CoroutineScope, groupId: Int) {
    // The switch shows unchecked until the settings have loaded, while the value is null.
    SwitchRow("置顶聊天", mySettings.value?.pinned ?: false, PinnedChangeHandler(coroutineScope, groupId, mySettings))
}
