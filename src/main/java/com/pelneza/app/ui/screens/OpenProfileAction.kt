/*
 * Wraps the supplied profile-opening lambda and forwards each invocation to it unchanged.
 */
package com.pelneza.app.ui.screens

internal class OpenProfileAction(
    private val onOpenProfile: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenProfile()
    }
}
