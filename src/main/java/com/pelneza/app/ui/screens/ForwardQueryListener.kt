package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 转发搜索框输入回调:写回 fwdQuery。 */
internal fun ForwardQueryListener(fwdQuery: MutableState<String>): (String) -> Unit = { fwdQuery.value = it }
