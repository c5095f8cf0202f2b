/*
 * Width callback that copies each received float into the shared brush width state.
 */
package com.pelneza.app.ui.screens

internal class BrushWidthChange(
    private val brushWidth: androidx.compose.runtime.MutableState<Float>
) : Function1<kotlin.Float, Unit> {
    override fun invoke(
        it: kotlin.Float
    ) {
        brushWidth.value = it
    }
}
