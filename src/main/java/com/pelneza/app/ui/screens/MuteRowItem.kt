/*
 * Renders the mute switch from the user's group settings and forwards each toggle to
 * updateMySetting with the muted key.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 消息免打扰 开关
 */
internal class MuteRowItem(
    private val mySettings: MutableState<MyGroupSettings?>,
    private val coroutineScope: CoroutineScope,
    private val groupId: Int
) {
    @Composable
    operator fun invoke() {
        // A null settings value shows the switch as off.
        SwitchRow("消息免打扰", mySettings.value?.muted == true,
            { coroutineScope.updateMySetting(groupId, mySettings, "muted", it) })
    }
}
