package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

// ChatRoomScreen onDismiss
class CloseSearchDialogAction(private val showSearchDialog: MutableState<Boolean>) : () -> Unit { override fun invoke() { showSearchDialog.value = false } }
