/*
 * No-op callback object whose invoke does nothing and keeps no state.
 */
package com.pelneza.app.ui.screens

private object EmptyAction1 : () -> Unit {
    override fun invoke() {}
}
