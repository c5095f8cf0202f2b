package com.pelneza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * Item content of the chat LazyColumn. Each item's second component is a triple of
 * (system text, join-request text, chat message); prevMsgByIndex holds the preceding message per index.
 */
class ChatRoomItemContent(
    private val mergedItems: List<Pair<Any?, Triple<String?, String?, ChatMessage?>>>,
    private val prevMsgByIndex: List<ChatMessage?>,
    private val dimColor: Color,
    private val gid: Int,
    private val viewModel: ChatViewModel,
    private val textColor: Color,
    private val goldColor: Color,
    private val darkMode: Boolean,
    private val isPrivate: Boolean,
    private val onOpenGame: (roomId: Int, gameId: String) -> Unit,
    private val onOpenJoinRequests: () -> Unit
) {
    /**
     * Slots are checked in order: system text wins over join-request text, which wins over the
     * chat message. If all three are null, the item renders nothing.
     */
    @Composable
    fun LazyItemScope.Content(i: Int) {
            // i must be a valid index into mergedItems. prevMsgByIndex is read with getOrNull, so a
            // shorter list only means no previous message.
            val (systemMsg, joinReqMsg, chatMsg) = mergedItems[i].second
            if (systemMsg != null) {
                // 系统消息（居中灰色）。入群申请提示单独处理为蓝色可点。
                Text(
                    systemMsg, fontSize = 12.sp, color = dimColor,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            } else if (joinReqMsg != null) {
                // The view model is told the group id before the navigation callback runs.
                Text(
                    joinReqMsg, fontSize = 12.sp, color = Color(0xFF1E88E5),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { viewModel.openJoinRequests(gid); onOpenJoinRequests() },
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            } else if (chatMsg != null) {
                // Time separator when there is no previous message or shouldShowTime says so; consecutive
                // same-sender messages (other than call cards) are grouped with a 2dp gap.
                val prevMsg = prevMsgByIndex.getOrNull(i)
                // With no previous message the time separator is always shown.
                val showTime = prevMsg == null || shouldShowTime(prevMsg.time, chatMsg.time)
                if (showTime) {
                    Text(
                        formatTime(chatMsg.time),
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        color = dimColor, fontSize = 11.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
                // Grouping needs the same sender and no separator. A call card on either side
                // always breaks the group.
                val grouped = prevMsg != null && !showTime &&
                    prevMsg.senderId == chatMsg.senderId &&
                    prevMsg.type != "call_record" && prevMsg.type != "group_call_card" &&
                    chatMsg.type != "call_record" && chatMsg.type != "group_call_card"
                // Grouped bubbles drop the avatar. Sender names show only outside private chats.
                MessageBubble(
                    msg = chatMsg, groupId = gid, viewModel = viewModel,
                    textColor = textColor, dimColor = dimColor, goldColor = goldColor, darkMode = darkMode,
                    showSenderName = !isPrivate,
                    showGroupNickname = viewModel.showGroupNickname.collectAsState().value,
                    isConsecutive = grouped,
                    showAvatar = !grouped,
                    onOpenGame = onOpenGame
                )
                // Grouped messages sit 2dp apart; every other message is followed by 8dp.
                Spacer(Modifier.height(if (grouped) 2.dp else 8.dp))
            }
    }
}
