/*
 * Shared no-argument callback that does nothing, for callers needing no completion action.
 */
package com.pelneza.app.viewmodel

val noOpDeleteFriendCallback: () -> Unit = {}
