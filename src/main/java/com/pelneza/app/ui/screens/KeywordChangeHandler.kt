package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

// ChatRoomScreen onValueChange
class KeywordChangeHandler(private val keyword: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { keyword.value = it } }
