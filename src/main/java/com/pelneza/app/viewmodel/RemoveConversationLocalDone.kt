package com.pelneza.app.viewmodel

/** removeConversationLocal 的默认完成回调，不做任何处理 */
internal val RemoveConversationLocalDone: (Boolean) -> Unit = { _ -> }
