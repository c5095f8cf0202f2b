/*
 * Invoking sets the shared brush color state to the captured value c.
 */
package com.pelneza.app.ui.screens

internal class BrushColorPick(
    private val c: Int,
    private val brushColor: androidx.compose.runtime.MutableState<Int>
) : Function0<Unit> {
    override fun invoke(
    ) {
        brushColor.value = c
    }
}
