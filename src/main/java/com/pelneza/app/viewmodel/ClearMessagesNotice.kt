/*
 * Forwards a clear-messages notice to addSystemNotice, adding nothing of its own.
 */
package com.pelneza.app.viewmodel

internal fun ChatViewModel.addClearMessagesNotice(notice: String) = addSystemNotice(notice)
