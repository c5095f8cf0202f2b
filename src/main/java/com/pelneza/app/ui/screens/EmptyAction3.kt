/*
 * No-op callback object that holds no state and performs no work.
 */
package com.pelneza.app.ui.screens

private object EmptyAction3 : () -> Unit {
    override fun invoke() {}
}
