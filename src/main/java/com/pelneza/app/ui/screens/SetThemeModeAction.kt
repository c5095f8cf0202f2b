/*
 * Callback bound to a single theme mode that saves the mode through ThemeManager and then closes
 * the theme dialog.
 */
package com.pelneza.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelneza.app.ui.theme.ThemeManager

internal class SetThemeModeAction(
    private val mode: String,
    private val context: Context,
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        ThemeManager.setThemeMode(context, mode)
        // If setThemeMode throws, this line never runs and the dialog stays open.
        showThemeDialog.value = false
    }
}
