package com.pelneza.app

/** 应用全局常量，避免各处硬编码 URL */
object Constants {
    /** 备用服务器 */
    const val FALLBACK_URL = "https://server.example:8443/chat"

    /** 主服务器 */
    val PRIMARY_URL: String
        get() = "https://server.example:8443/chat"

    /** 聊天接口完整基址（含 /chat 路径） */
    const val CHAT_BASE_URL = "https://server.example:8443/chat"

    /** 当前使用的服务器 URL */
    @Volatile
    var BASE_URL: String = PRIMARY_URL

    /** 是否已切换到备用服务器 */
    @Volatile
    var usingFallback = false

    /** 聊天 WS 地址，与主服务器 CHAT_BASE_URL 同源 */
    const val CHAT_WS_URL = "wss://server.example:8443/chat/ws"
}
