/*
 * On disposal calls hideIme, then leaves the current chat; any Exception is swallowed, and one
 * thrown by hideIme skips leaving.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.pelneza.app.viewmodel.ChatViewModel

class LeaveChatOnDispose(private val viewModel: ChatViewModel, private val context: Context) : DisposableEffectResult { override fun dispose() { try { hideIme(context); viewModel.leaveCurrentChat() } catch (_: Exception) {} } }
