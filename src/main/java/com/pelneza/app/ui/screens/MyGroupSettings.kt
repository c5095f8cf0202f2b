/*
 * Per-group settings for the current user; every field defaults to false or empty.
 */
package com.pelneza.app.ui.screens

internal data class MyGroupSettings(
    val isOwner: Boolean = false,
    val nicknameInGroup: String = "",
    val remark: String = "",
    val saved: Boolean = false,
    val muted: Boolean = false,
    val pinned: Boolean = false
)
