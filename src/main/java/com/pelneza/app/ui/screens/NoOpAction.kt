/*
 * Supplies a shared action that does nothing when invoked.
 */
package com.pelneza.app.ui.screens

internal object NoOpAction : () -> Unit { override fun invoke() {} }
