/*
 * Builds a contact target's key as "f" prefixed to its peerId.
 */
package com.pelneza.app.ui.screens

/**
 * The "f" prefix keeps these keys apart from the "g" and "r" keys.
 */
internal val contactTargetKey: (ForwardTarget) -> String = { "f" + it.peerId }
