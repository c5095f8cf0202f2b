package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient

/** 位置卡片:按经纬度取静态地图图片字节(缩放 16,600x340)。 */
internal suspend fun locationCardStaticMap(token: String, loc: LocInfo): ByteArray? =
    ChatApiClient.geoStaticMap(token, loc.lat, loc.lng, 16, 600, 340)
