/*
 * Sends a location message over the socket. It first tries to fetch a 600x340 static map at zoom
 * 16, then encrypts and uploads it for the group. The coordinates, name and address go as
 * encrypted JSON, with the map URL or null attached.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto
import org.json.JSONObject

suspend fun ChatViewModel.sendLocationMessage(token: String, groupId: Int, lat: Double, lng: Double, locationName: String, locationAddress: String) {
    // 静态地图获取或上传失败时仍发送位置，只是不附带地图图片
    val staticUrl = try {
        val bytes = ChatApiClient.geoStaticMap(token, lat, lng, 16, 600, 340)
        if (bytes.isNotEmpty()) {
            ChatApiClient.uploadFile(token, groupId, "location", ChatCrypto.encryptBytes(bytes, groupId))
        } else null
    } catch (_: Exception) { null }

    try {
        val loc = JSONObject()
            .put("lat", lat)
            .put("lng", lng)
            .put("name", locationName)
            .put("address", locationAddress)
        wsManager?.sendMessage(groupId, "location", ChatCrypto.encrypt(loc.toString(), groupId), staticUrl, isPrivate = currentGroupPrivateMode)
    } catch (e: Exception) {
        // Only a failure in this send step is reported, through connectionError with the exception
        // message.
        connectionError = "位置发送失败: ${e.message}"
    }
}
