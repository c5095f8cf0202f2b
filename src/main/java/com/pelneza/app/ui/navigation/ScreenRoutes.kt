/*
 * Top-level helpers, compiled into JVM class ScreenKt.
 */
@file:JvmName("ScreenKt")

package com.pelneza.app.ui.navigation

val screens = listOf(
    Screen.Home, Screen.Stats, Screen.FilterPredict,
    Screen.Record, Screen.Settings
)

/**
 * A roomId of zero or less omits the query entirely.
 */
fun gamePlayRoute(gid: String, roomId: Long = 0): String =
    if (roomId > 0) "game_play/$gid?roomId=$roomId" else "game_play/$gid"
