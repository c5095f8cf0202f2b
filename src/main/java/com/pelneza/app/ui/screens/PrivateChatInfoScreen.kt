/*
 * Builds the one-to-one chat info page in one lazy list: the peer's avatar and name, a search row,
 * mute and pin switches, a background row and a clear row. The switch states are loaded for the
 * current groupId, and toggle writes each change back after updating the switch at once. Three
 * boolean flags decide which dialog is drawn over the page. The peer is looked up again in
 * vm.conversations on every composition.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 私聊信息：对方、查找聊天记录、免打扰、置顶、聊天背景、清空聊天记录。 */
@Composable
fun PrivateChatInfoScreen(vm: ChatViewModel, groupId: Int, onBack: () -> Unit) {
    // This scope is tied to this composition, and the settings writes and the background dialog
    // run in it, so leaving the screen cancels them.
    val scope = rememberCoroutineScope()
    val textColor = wxTextPrimary()
    val dimColor = wxTextSecondary()
    val privateMuted = remember { mutableStateOf(false) }
    val privatePinned = remember { mutableStateOf(false) }
    val showSearchDialog = remember { mutableStateOf(false) }
    val showBgDialog = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    // If no conversation matches and vm.currentGroup has a different id, peerName is the empty
    // string and the header shows no name.
    val conv = vm.conversations.find { it.id == groupId }
    val peerName = conv?.name ?: vm.currentGroup?.takeIf { it.id == groupId }?.name.orEmpty()

    // Keyed on groupId, so it runs again, cancelling any earlier load, when another chat is shown.
    // Until it writes the two states, both switches read false.
    LaunchedEffect(groupId) { loadPrivateGroupSettings(groupId, privateMuted, privatePinned) }

    // The switch flips before the request finishes. It is rolled back only if the state still
    // holds the value this call set. For example, if the user turns mute on and then off again
    // before the first request fails, mute stays off and is not forced back on.
    fun toggle(key: String, state: MutableState<Boolean>): (Boolean) -> Unit = { on ->
        state.value = on
        // A setting the server did not save turns the switch back.
        scope.launch { if (!UpdateGroupSettingsAndRefresh(groupId, JSONObject().put(key, on), vm)() && state.value == on) state.value = !on }
    }

    Column(Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar("聊天信息", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    AvatarImage(conv?.avatar, peerName, 52.dp)
                    Text(peerName, Modifier.padding(top = 4.dp), color = textColor, fontSize = 12.sp)
                }
            }
            item { DimDividerItem(dimColor)() }
            item { SearchRecordRowItem(showSearchDialog)() }
            item { DimDividerItem(dimColor)() }
            item { SwitchRow("消息免打扰", privateMuted.value, toggle("muted", privateMuted)) }
            item { SwitchRow("置顶聊天", privatePinned.value, toggle("pinned", privatePinned)) }
            item { DimDividerItem(dimColor)() }
            item { BgRowContent(showBgDialog)(this) }
            item { ClearRowContent(showClearConfirm)(this) }
        }
    }

    // The dialogs are drawn after the Column, so they sit outside the list. Each one gets its own
    // flag state so it can close itself.
    if (showSearchDialog.value) ChatSearchDialog(groupId, showSearchDialog, wxGreen, dimColor, textColor, true)
    if (showBgDialog.value) ChatBgDialog(vm, groupId, scope, showBgDialog, wxGreen, dimColor)
    // Tapping outside the dialog and pressing the cancel button both use DismissClearConfirm,
    // built on the same flag that ClearConversationAction also receives.
    if (showClearConfirm.value) AlertDialog(
        onDismissRequest = DismissClearConfirm(showClearConfirm),
        text = { Text("确定清空与${peerName}的聊天记录？", color = textColor) },
        confirmButton = { TextButton(ClearConversationAction(vm, groupId, showClearConfirm), content = PrivateChatInfoScreenComposables.confirmLabel) },
        dismissButton = { TextButton(DismissClearConfirm(showClearConfirm)) { PrivateChatInfoCancelLabel(dimColor)(this) } },
    )
}
