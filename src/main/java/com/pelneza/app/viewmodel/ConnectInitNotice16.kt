package com.pelneza.app.viewmodel

/**
 * Same pass-through as connectInitNotice15: the text goes to addSystemNotice.
 */
internal fun ChatViewModel.connectInitNotice16(text: String) = addSystemNotice(text)
