/*
 * Holds a (String, Int) callback object whose invoke ignores both arguments.
 */
package com.pelneza.app.ui.screens

private object IgnoreStringInt : (String, Int) -> Unit {
    override fun invoke(s: String, i: Int) {}
}
