/*
 * Shows a top banner for the view model's current banner message. It slides in from above when
 * that message becomes non-null and slides out when it clears. Tapping the banner hides it and
 * opens the message's conversation, or the chat list if none matches. A left swipe or the close
 * button only hides it. The preview line comes from bannerPreview, which picks a short label by
 * message type and decrypts content with the message's group id where needed.
 */
package com.pelneza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel

import org.json.JSONObject

@Composable
fun ChatBanner(
    viewModel: ChatViewModel,
    darkTheme: Boolean,
    onNavigateToChatRoom: (Int) -> Unit,
    onNavigateToChatList: () -> Unit,
) {
    val bannerMessage = viewModel.bannerMessage
    AnimatedVisibility(
        visible = bannerMessage != null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        enter = slideInVertically { -it } + fadeIn() + scaleIn(initialScale = 0.95f),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // AnimatedVisibility can still compose its content while the exit animation runs, so this
        // check is needed before the message's fields are read.
        if (bannerMessage != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .pointerInput(bannerMessage.id) {
                        // A swipe to the left dismisses the banner
                        detectHorizontalDragGestures { change, dragAmount ->
                            change.consume()
                            // The threshold applies to each drag event, not the total. One move of
                            // -25 px hides the banner, but a slow drag of -5 px per event never
                            // does.
                            if (dragAmount < -20f) viewModel.hideBanner()
                        }
                    }
                    .clickable {
                        // Conversations are matched by the message's groupId against conversation
                        // ids.
                        val conv = viewModel.conversations
                            .find { it.id == bannerMessage.groupId }
                        // Both branches hide the banner before navigating, so it does not stay
                        // over the destination screen.
                        if (conv != null) {
                            viewModel.hideBanner()
                            onNavigateToChatRoom(conv.id)
                        } else {
                            viewModel.hideBanner()
                            onNavigateToChatList()
                        }
                    },
                color = if (darkTheme) Color(0xFF2A2A2A) else Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = bannerPreview(bannerMessage),
                        modifier = Modifier.weight(1f),
                        color = if (darkTheme) Color.White else Color.Black,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Hides the banner without navigating.
                    IconButton(onClick = { viewModel.hideBanner() }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * Image and voice messages get fixed labels without decrypting. Every other type reads
 * msg.content, and all except game_invite decrypt it with groupId first.
 */
private fun bannerPreview(msg: ChatMessage): String = when (msg.type) {
    "image" -> "[图片]"
    "voice" -> "[语音]"
    "location" -> {
        val decrypted = ChatCrypto.decrypt(msg.content, msg.groupId)
        // A failed decryption becomes "{}". A parse error becomes null via getOrNull. Both end as
        // an empty name, so only the plain label is shown.
        val placeName = runCatching { JSONObject(decrypted ?: "{}").optString("name") }.getOrNull().orEmpty()
        if (placeName.isNotBlank()) "[位置] $placeName" else "[位置]"
    }
    "game_invite" -> {
        // Invite content is parsed as JSON directly, without decryption. A missing or blank game
        // name falls back to the generic label.
        val name = runCatching { JSONObject(msg.content) }.getOrNull()?.optString("game_name").orEmpty()
        "邀请你玩「${name.ifBlank { "游戏" }}」"
    }
    else -> (ChatCrypto.decrypt(msg.content, msg.groupId) ?: "[无法解密]").take(30)
}
