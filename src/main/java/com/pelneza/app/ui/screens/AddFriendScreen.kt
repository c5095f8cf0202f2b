package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.lightGoldPrimary
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.delay

/** 添加朋友：按账号搜索用户并发送好友申请；带入的关键字（摇一摇）立即搜索。 */
@Composable
fun AddFriendScreen(vm: ChatViewModel, onBack: () -> Unit, initialKeyword: String = "") {
    var keyword by remember { mutableStateOf(initialKeyword) }
    var results by remember { mutableStateOf<List<Friend>?>(null) }
    val pendingSent = remember { mutableStateOf(setOf<String>()) }
    val toast = remember { mutableStateOf<String?>(null) }
    val textColor = wxTextPrimary()
    val dimColor = wxTextSecondary()
    fun search() { keyword.trim().takeIf { it.isNotEmpty() }?.let { kw -> vm.searchUsers(kw) { results = it } } }
    LaunchedEffect(Unit) { if (initialKeyword.isNotBlank()) search() }

    Box(Modifier.fillMaxSize().background(wxBg())) {
        Column(Modifier.fillMaxSize()) {
            WxTopBar("添加朋友", onBack)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(keyword, { keyword = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("账号") })
                Spacer(Modifier.width(10.dp))
                Text("搜索", Modifier.clip(RoundedCornerShape(6.dp)).background(wxGreen).clickable { search() }
                    .padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 15.sp)
            }
            val list = results.orEmpty()
            if (results?.isEmpty() == true) Text("未找到用户", Modifier.fillMaxWidth().padding(32.dp), color = dimColor, fontSize = 14.sp)
            LazyColumn(Modifier.fillMaxSize()) {
                items(list.size, KeyForIndex(FriendKey, list), ContentTypeForIndex(NoContentType, list)) { i ->
                    AddFriendItem(list, i, lightGoldPrimary, vm, pendingSent, textColor, dimColor, toast)
                }
            }
        }
        toast.value?.let { msg ->
            Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
                Text(msg, Modifier.clip(RoundedCornerShape(18.dp)).background(Color(0xCC000000))
                    .padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 14.sp)
            }
            LaunchedEffect(msg) { delay(2000); toast.value = null }
        }
    }
}
