/*
 * Acts as a plain Boolean callback that forwards the pinned switch value to updateMySetting for
 * this group and its shared settings state.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 聊天置顶 开关回调
 */
internal class PinnedChangeHandler(
    private val coroutineScope: CoroutineScope,
    private val groupId: Int,
    private val mySettings: MutableState<MyGroupSettings?>
) : (Boolean) -> Unit {
    override fun invoke(pinned: Boolean) {
        coroutineScope.updateMySetting(groupId, mySettings, "pinned", pinned)
    }
}
