/*
 * Stateless no-op callback whose invoke has an empty body.
 */
package com.pelneza.app.ui.screens

private object EmptyAction2 : () -> Unit {
    override fun invoke() {}
}
