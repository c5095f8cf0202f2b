/*
 * Dismisses the kicked-out notice by first clearing it through the view model, then leaving the
 * chat via leaveChat.
 */
package com.pelneza.app.ui.screens

import android.content.Context

import com.pelneza.app.viewmodel.ChatViewModel

// ChatRoomScreen onDismiss
class DismissKickedOutAction(private val viewModel: ChatViewModel, private val onBack: () -> Unit, private val context: Context) : () -> Unit { override fun invoke() {
                    viewModel.dismissKickedOut(); leaveChat(viewModel, onBack, context)
                } }
