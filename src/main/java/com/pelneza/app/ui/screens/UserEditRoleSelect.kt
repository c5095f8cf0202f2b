package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Each option gets its own instance, so clicking sets role to that option's k.
 */
internal class UserEditRoleSelect(private val k: String, private val role: MutableState<String>) : () -> Unit {
    override fun invoke() {
        role.value = k
    }
}
