/*
 * Supplies a two-argument callback that ignores both its string and number.
 */
package com.pelneza.app.ui.screens

private object NoOpStringIntAction : (String, Int) -> Unit { override fun invoke(s: String, i: Int) {} }
