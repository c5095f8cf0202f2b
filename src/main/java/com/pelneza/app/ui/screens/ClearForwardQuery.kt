package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 清空转发搜索词。 */
private fun clearForwardQuery(fwdQuery: MutableState<String>): () -> Unit = { fwdQuery.value = "" }
