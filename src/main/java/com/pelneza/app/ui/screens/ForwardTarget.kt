/*
 * Immutable value holding one forward target's ids, name and privacy flag.
 */
package com.pelneza.app.ui.screens

/**
 * Equality and hashCode compare all four fields.
 */
internal data class ForwardTarget(
    val gid: Int,
    val peerId: Int,          // 私聊 peer_id
    val name: String,
    val isPrivate: Boolean
)
