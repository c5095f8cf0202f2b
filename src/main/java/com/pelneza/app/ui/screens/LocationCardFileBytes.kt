package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient

/** 位置卡片:按文件 id 下载原始字节。 */
private suspend fun locationCardFileBytes(t: String, fid: String): ByteArray? =
    ChatApiClient.downloadFile(t, fid)
