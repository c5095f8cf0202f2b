/*
 * Lists the pending requests to join one group and lets the viewer approve or reject each.
 * loadRequests fetches the list through ChatApiClient with the stored chat token and turns each
 * JSON item into a ChatMember, kept in local Compose state. handle sends a decision; on success it
 * drops that entry locally, and on approval it also asks the view model to reload members. Loading
 * runs when groupId changes and again whenever the view model's joinRequestVersion changes to a
 * positive value, while the body switches between a spinner, an empty message and the request
 * rows.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.ChatMember
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

@Composable
fun JoinRequestsScreen(
    viewModel: ChatViewModel,
    groupId: Int,
    onBack: () -> Unit
) {
    val text = wxTextPrimary()
    val textSub = wxTextSecondary()
    val gold = wxGreen
    val ok = wxGreen
    val warn = Color(0xFFEF4444)
    val scope = rememberCoroutineScope()
    val context = viewModel.context
    // Held only in remembered state, so the list lives as long as this composable and is refilled
    // by every loadRequests call.
    var requests by remember { mutableStateOf<List<ChatMember>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Launches on the composition's scope, so a fetch still running when the screen leaves is
    // cancelled. Setting loading first makes the spinner replace the list during a reload.
    fun loadRequests() {
        scope.launch {
            loading = true
            try {
                // A missing token is sent as an empty string rather than skipping the call.
                val token = AuthManager.chatToken ?: ""
                val res = ChatApiClient.getJoinRequests(token, groupId)
                // Accepts three response shapes: {"data":[...]} is read by the first lookup,
                // {"data":{"requests":[...]}} by the second, and {"requests":[...]} works too
                // because data falls back to the whole response. Any other shape leaves arr null
                // and yields an empty list.
                val data = res.optJSONObject("data") ?: res
                val arr = res.optJSONArray("data") ?: data.optJSONArray("requests")
                val list = mutableListOf<ChatMember>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws if an element is not an object, which sends the
                        // whole load into the catch below.
                        val item = arr.getJSONObject(i)
                        // org.json's optString returns the text "null" for a JSON null, hence the
                        // checks that map blank or "null" avatar and joined_at to Kotlin null. The
                        // nickname falls back to "nickname" when "display_nickname" is blank.
                        list.add(
                            ChatMember(
                                id = item.optInt("id"),
                                username = item.optString("username"),
                                nickname = item.optString("display_nickname").ifBlank { item.optString("nickname") },
                                avatar = item.optString("avatar").let { if (it.isBlank() || it == "null") null else it },
                                role = item.optString("role"),
                                muted = item.optBoolean("muted"),
                                online = item.optBoolean("online"),
                                joinedAt = item.optString("joined_at").let { if (it.isBlank() || it == "null") null else it }
                            )
                        )
                    }
                }
                requests = list
            } catch (e: Exception) {
                // Any failure shows the same empty-state message as a group with no requests.
                requests = emptyList()
            }
            // Reached after both success and failure, so the spinner always clears once the
            // request finishes.
            loading = false
        }
    }

    fun handle(userId: Int, approve: Boolean) {
        scope.launch {
            try {
                val token = AuthManager.chatToken ?: ""
                val res = if (approve) ChatApiClient.approveJoinRequest(token, groupId, userId)
                else ChatApiClient.rejectJoinRequest(token, groupId, userId)
                if (res.optBoolean("success")) {
                    // 从列表移除该申请
                    requests = requests.filter { it.id != userId }
                    // Only approval changes membership, so only it refreshes the view model's
                    // member list. Rejection just removes the row.
                    if (approve) viewModel.loadMembers(groupId)
                } else {
                    // Shows the server's message, or a generic failure text when it is blank or
                    // absent.
                    Toast.makeText(context, res.optString("message").ifBlank { "操作失败" }, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Runs once per groupId: loads the list and clears this group's pending join-request notices.
    LaunchedEffect(groupId) {
        loadRequests()
        // 清除该群的入群申请通知
        viewModel.removeJoinRequestNotices(groupId)
    }

    // 申请版本号变化时重新加载列表
    LaunchedEffect(viewModel.joinRequestVersion) {
        // The version starts out non-positive, so this guard keeps the first composition from
        // loading twice alongside the effect above; later bumps trigger a reload.
        if (viewModel.joinRequestVersion > 0) {
            loadRequests()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(wxBg()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WxTopBar("进群申请", onBack)

        // loading is checked first, so an existing list is hidden behind the spinner while it
        // reloads.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = gold)
            }
            requests.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无进群申请", color = textSub, fontSize = 14.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying rows by user id keeps each row tied to its request as handle removes
                // entries.
                items(requests, key = { it.id }) { r ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(wxCard())
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        AvatarImage(r.avatar, r.nickname, 40.dp, gold.copy(alpha = 0.25f), gold)
                        Spacer(Modifier.width(12.dp))
                        // The weight gives the name all width left after the avatar, keeping both
                        // buttons at the row's end, and long names are cut to one line.
                        Text(
                            r.nickname,
                            modifier = Modifier.weight(1f),
                            color = text,
                            fontSize = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        TextButton(onClick = { handle(r.id, true) }) {
                            Text("通过", color = ok, fontSize = 13.sp)
                        }
                        TextButton(onClick = { handle(r.id, false) }) {
                            Text("拒绝", color = warn, fontSize = 13.sp)
                        }
                    }
                    HorizontalDivider(color = textSub.copy(alpha = 0.08f))
                }
            }
        }
    }
}
