package com.pelneza.app.viewmodel

/**
 * Same pass-through as addClearMessagesNotice: the text goes to addSystemNotice.
 */
internal fun ChatViewModel.addServerNotice(text: String) = addSystemNotice(text)
