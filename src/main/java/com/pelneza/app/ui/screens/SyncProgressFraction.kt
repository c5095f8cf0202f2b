/*
 * Turns a fixed sync percent into a fraction, for example 75 to 0.75.
 */
package com.pelneza.app.ui.screens

private class SyncProgressFraction(
    private val syncProg: Int
) : () -> Float {
    override fun invoke(): Float = syncProg / 100f
}
