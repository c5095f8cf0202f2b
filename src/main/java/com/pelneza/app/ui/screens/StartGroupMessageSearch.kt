/*
 * Click handler that launches GroupMessageSearch in the given scope and returns at once. The
 * keyword is read when the coroutine runs, and results and searched change later.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartGroupMessageSearch(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val keyword: MutableState<String>,
    private val myId: Int,
    private val results: MutableState<List<ChatMessage>>,
    private val searched: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            GroupMessageSearch(groupId, keyword, myId, results, searched).invoke()
        }
    }
}
