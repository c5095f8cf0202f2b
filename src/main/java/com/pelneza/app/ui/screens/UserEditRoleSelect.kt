package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Each option gets its own instance, so clicking sets role to that option's roleKey.
 */
internal class UserEditRoleSelect(private val roleKey: String, private val role: MutableState<String>) : () -> Unit {
    override fun invoke() {
        role.value = roleKey
    }
}
