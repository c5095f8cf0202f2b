/*
 * Holds the server base URL as observable Compose state, starting from Constants.BASE_URL, behind
 * one lazily created shared instance.
 */
package com.pelneza.app.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.pelneza.app.Constants

/** 服务器地址配置；聊天页进入时交给 ChatViewModel.setApiBase。 */
class ConfigViewModel : ViewModel() {
    val apiBase = mutableStateOf(Constants.BASE_URL)

    companion object {
        val instance: ConfigViewModel by lazy { ConfigViewModel() }
    }
}
