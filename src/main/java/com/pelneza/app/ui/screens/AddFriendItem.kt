/*
 * Renders one row of a lazy list by reading the Friend at the given index and choosing which
 * trailing element to show from two sources. It only reads the view model's friends list and the
 * caller-owned pendingSent set. The click handler built by AddFriendClickAction receives both
 * state holders and the toast, so any change to them comes from that handler.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel

// One search result row: avatar, nickname and username, then the friend status or an add button.
@Composable
internal fun LazyItemScope.AddFriendItem(
    items: List<Friend>,
    index: Int,
    goldColor: Color,
    viewModel: ChatViewModel,
    pendingSent: MutableState<Set<String>>,
    textColor: Color,
    dimColor: Color,
    toast: MutableState<String?>
) {
    // index must lie within items, because an out-of-range index throws instead of rendering an
    // empty row.
    val friend = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar background is the gold color at 25% alpha, so a fully opaque gold gives a
        // faint tint behind gold foreground text.
        AvatarImage(avatar = friend.avatar, name = friend.nickname, size = 42.dp, bg = goldColor.copy(alpha = 0.25f), fg = goldColor)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name column the width left over after the avatar and the trailing
        // status, which pushes the status or button to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(friend.nickname, color = textColor, fontSize = 16.sp)
            Text("账号: ${friend.username}", color = dimColor, fontSize = 12.sp)
        }
        // Matching uses only the username, so a result counts as a friend even if its nickname or
        // avatar differs.
        val alreadyFriend = viewModel.friends.any { it.username == friend.username }
        val alreadySent = pendingSent.value.contains(friend.username)
        // An existing friend takes precedence over a pending request, so if both hold only the
        // friend label shows, and the button appears only when neither holds.
        if (alreadyFriend) {
            Text("已经是好友", color = wxTextSecondary(), fontSize = 12.sp)
        } else if (alreadySent) {
            Text("已发送好友申请", color = wxTextSecondary(), fontSize = 12.sp)
        } else {
            Button(
                onClick = AddFriendClickAction(viewModel, friend, pendingSent, toast),
                modifier = Modifier.height(32.dp),
                colors = ButtonDefaults.buttonColors(containerColor = wxGreen),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) { Text("添加", fontSize = 13.sp) }
        }
    }
}
