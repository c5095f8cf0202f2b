/*
 * Builds a call-record JSON payload, encrypts it for the group and sends it through wsManager as a
 * call_record event.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.util.ChatCrypto

import org.json.JSONObject

/**
 * 发送通话记录事件（加密后通过 WS 发送）。
 */
fun ChatViewModel.sendCallRecord(peerId: Int, direction: String, durSec: Int, connected: Boolean, callType: String, gid: Int) {
    try {
        val plain = JSONObject()
            .put("peer_id", peerId)
            .put("direction", direction)
            .put("duration", durSec)
            .put("connected", connected)
            .put("call_type", callType)
            .toString()
        val encrypted = ChatCrypto.encrypt(plain, gid)
        // Nothing is sent when wsManager is null, and errors are silently dropped.
        wsManager?.sendMessage(gid, "call_record", encrypted, null, 0, false)
    } catch (_: Exception) { }
}
