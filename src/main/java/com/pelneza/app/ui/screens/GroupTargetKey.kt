package com.pelneza.app.ui.screens

/**
 * Prefix "g" lets one gid appear in both Recent and Groups.
 */
internal val groupTargetKey: (ForwardTarget) -> String = { "g" + it.gid }
