/*
 * Holds one user record's fields, with deletedAt defaulting to null when not given.
 */
package com.pelneza.app.ui.screens

internal data class AdminUser(
    val id: Int,
    val username: String,
    val nickname: String,
    val avatar: String,
    val role: String,
    val status: String,
    val createdAt: String?,
    val deletedAt: String? = null
)
