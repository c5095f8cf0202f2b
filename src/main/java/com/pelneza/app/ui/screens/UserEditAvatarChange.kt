/*
 * Stores avatar text edits into shared state, keeping at most 256 characters.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UserEditAvatarChange(private val avatar: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        avatar.value = value.take(256)
    }
}
