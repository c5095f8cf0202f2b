package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient

/** 位置卡片:按文件 id 下载原始字节。 */
private suspend fun locationCardFileBytes(token: String, fileId: String): ByteArray? =
    ChatApiClient.downloadFile(token, fileId)
