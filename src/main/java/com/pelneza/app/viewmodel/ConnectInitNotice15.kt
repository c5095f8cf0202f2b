package com.pelneza.app.viewmodel

/**
 * Thin alias: forwards the notice to addSystemNotice unchanged.
 */
internal fun ChatViewModel.connectInitNotice15(notice: String) = addSystemNotice(notice)
