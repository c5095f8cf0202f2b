/*
 * Fills a lazy list with one row for each saved favorite command in the favs list the caller
 * passes in. Each row shows the text on one ellipsized line beside two text buttons, send and
 * delete. Sending closes both the favorites and plus panels through the shared MutableState flags
 * and hands the text to the view model. Deleting removes it from ChatFavorites storage and bumps
 * favTickState. Because favs is a plain list, the rows on screen change only when the caller
 * passes in a new list.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.util.ChatFavorites
import com.pelneza.app.viewmodel.ChatViewModel

private class ChatInputBarFavoritesContent(
    private val favs: List<String>,
    private val darkMode: Boolean,
    private val viewModel: ChatViewModel,
    private val showFavoritesState: MutableState<Boolean>,
    private val showPlusState: MutableState<Boolean>,
    private val context: Context,
    private val favTickState: MutableIntState,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        // No key is given, so rows are keyed by position; removing an entry shifts the identity of
        // every row after it.
        lazyColumn.items(
            items = favs,
        ) { fav ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // 命令文字（单行显示，超出即省略）
                Text(
                    text = fav,
                    modifier = Modifier.weight(1f),
                    color = if (darkMode) Color(0xFFDDDDDD) else Color(0xFF333333),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // 发送按钮（文字"发送"，与命令文字同行）
                Text(
                    text = "发送",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // Both panels are hidden first, so neither stays open over the chat
                            // once the message is sent.
                            showFavoritesState.value = false
                            showPlusState.value = false
                            // sendText takes no argument, so the favorite reaches it only by being
                            // put into the view model's input with updateInput first.
                            viewModel.updateInput(fav)
                            viewModel.sendText()
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = wxGreen,
                    fontSize = 13.sp,
                )
                // Keeps a gap between the send and delete buttons so their clickable areas don't
                // touch.
                Spacer(Modifier.width(6.dp))
                // 删除按钮
                Text(
                    text = "删除",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // Removal goes by string value against the stored favorites, not
                            // against favs; the counter bump that follows is the only signal that
                            // the list shown is out of date.
                            ChatFavorites.remove(context, fav)
                            favTickState.intValue++
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    // 红色警告色
                    color = Color(0xFFE64340),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
