/*
 * Icon content that follows the visible flag: while the password is shown it offers the hide icon
 * and description, otherwise the show pair.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityIcon(private val visible: MutableState<Boolean>) : @Composable () -> Unit {
                @Composable
                override fun invoke() {
                    // Because visible.value is read inside composition, the icon recomposes
                    // whenever the flag changes.
                    Icon(
                if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (visible.value) "隐藏密码" else "显示密码",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
                }
            }
