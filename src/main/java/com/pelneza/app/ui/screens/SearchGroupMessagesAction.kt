/*
 * Searches a group's messages when invoked. After a keyword check it sets searching, then in a
 * coroutine on scope it fetches matches from ChatApiClient, parses them and writes them to
 * results. These states are shared with the screen that reads them.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ChatRoomScreen searchButton
class SearchGroupMessagesAction(
                                private val scope: CoroutineScope,
                                private val groupId: Int,
                                private val keyword: MutableState<String>,
                                private val searching: MutableState<Boolean>,
                                private val results: MutableState<List<ChatMessage>>
                            ) : () -> Unit { override fun invoke() {
                    // A blank keyword returns before searching is set, so no request is made and
                    // no spinner shows.
                    if (keyword.value.isBlank()) return
                    searching.value = true
                    scope.launch {
                        try {
                            val token = AuthManager.chatToken ?: ""
                            val res = ChatApiClient.searchGroupMessages(token, groupId, keyword.value)
                            // Messages are read from data.messages; if either is missing, the loop
                            // is skipped and results becomes an empty list.
                            val data = res.optJSONObject("data")
                            val arr = data?.optJSONArray("messages")
                            val list = mutableListOf<ChatMessage>()
                            val myChatId = AuthManager.chatUserId
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    list.add(ChatMessage.fromJson(arr.optJSONObject(i), myChatId))
                                }
                            }
                            results.value = list
                        } catch (e: Exception) {}
                        // This runs after success or a caught exception, so the flag always
                        // clears; after an exception, results keeps its earlier value.
                        searching.value = false
                    }
                } }
