/*
 * Builds a recent-chat target's key as "r" prefixed to its gid.
 */
package com.pelneza.app.ui.screens

/**
 * Both this and groupTargetKey use gid, so the prefix keeps the two keys distinct.
 */
internal val recentTargetKey: (ForwardTarget) -> String = { "r" + it.gid }
