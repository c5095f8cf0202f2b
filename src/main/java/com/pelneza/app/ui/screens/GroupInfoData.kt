/*
 * Group details; inviteMode defaults to "all", and bgColor may be null.
 */
package com.pelneza.app.ui.screens

internal data class GroupInfoData(
    val id: Int,
    val name: String,
    val announcement: String,
    val ownerId: Int,
    val memberCount: Int,
    val bgColor: String?,
    val inviteMode: String = "all"
)
