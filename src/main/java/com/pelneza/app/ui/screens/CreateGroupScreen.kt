/*
 * Lets the user pick friends and an optional name, then asks the view model to create a group chat
 * from them. The friend list comes from the view model and is refreshed once when the screen
 * enters composition. The picked friends and the typed name live only in this screen's remembered
 * state. Tapping the top bar's done action passes the name and the picked friend ids to
 * createGroup, and onCreated runs only when that call's callback gets a non-null room id.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * The color parameters default to theme values, but the row highlight and the checked-icon tint
 * below use wxGreen directly, so passing a different goldColor does not change those two.
 */
@Composable
fun CreateGroupScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onCreated: (roomId: Int, name: String) -> Unit,
    cardColor: Color = wxCard(),
    textColor: Color = wxTextPrimary(),
    dimColor: Color = wxTextSecondary(),
    goldColor: Color = wxGreen,
) {
    // Read from the view model on each recomposition; the empty check, the row count, the row keys
    // and each row's friend all come from this same list.
    val friends = viewModel.friends
    // A snapshot state list, so adding or removing a friend recomposes both count labels and the
    // row highlights; remember keeps it across recompositions but not after the screen leaves
    // composition.
    val selected = remember { mutableStateListOf<Friend>() }
    // An empty or blank value means no name was given, and the fallback name is chosen at submit
    // time.
    var groupName by remember { mutableStateOf("") }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshFriends() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(wxBg()),
    ) {
        WxTopBar(
            title = "发起群聊",
            onBack = onBack,
            actions = {
                // "完成"按钮：未选人时置灰，避免提交空群
                Text(
                    text = "完成(${selected.size})",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (selected.isNotEmpty()) goldColor else dimColor,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = selected.isNotEmpty()) {
                            // Blank names count as empty: with three friends picked and a name of
                            // two spaces, the group is named "群聊(3人)". The same resolved name is
                            // later passed to onCreated.
                            val name = groupName.trim().ifEmpty { "群聊(${selected.size}人)" }
                            // The click is enabled only while selected is non-empty, so at least
                            // one id is sent, in the order the friends were picked. If the
                            // callback receives null, nothing further happens and the screen stays
                            // open.
                            viewModel.createGroup(
                                name, selected.map { it.id }
                            ) { rid -> rid?.let { onCreated(it, name) } }
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            },
        )

        // 群名称（可选）：留空时使用"群聊(N人)"
        OutlinedTextField(
            value = groupName,
            onValueChange = { groupName = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("群名称（可选）", color = dimColor) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                cursorColor = goldColor,
                focusedBorderColor = goldColor,
            ),
            singleLine = true,
        )

        Text(
            text = "选择好友（${selected.size}）",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = dimColor,
            fontSize = 13.sp,
        )

        // With no friends, a hint fills the remaining space in place of the list.
        if (friends.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text("暂无好友，先添加朋友吧", color = dimColor, fontSize = 14.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by friend id, so ids must be unique within the list, as
                // LazyColumn requires distinct keys.
                items(friends.size, key = { friends[it].id }) { idx ->
                    val f = friends[idx]
                    // Compares by id rather than by object equality, so a friend stays checked
                    // even when a refresh supplies a new object with the same id.
                    val checked = selected.any { it.id == f.id }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (checked) wxGreen.copy(alpha = 0.15f) else Color.Transparent)
                            .clickable {
                                // Removal matches by id and drops every entry with that id. Adding
                                // stores the friend object this row holds at tap time.
                                if (checked) selected.removeAll { it.id == f.id } else selected.add(f)
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = if (checked) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                            contentDescription = if (checked) "已选" else "未选",
                            modifier = Modifier.size(22.dp),
                            tint = if (checked) wxGreen else Color(0xFFCCCCCC),
                        )
                        Spacer(Modifier.width(10.dp))
                        AvatarImage(f.avatar, f.nickname, 40.dp, goldColor.copy(alpha = 0.25f), goldColor)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = f.nickname,
                            modifier = Modifier.weight(1f),
                            color = textColor,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
    }
}
