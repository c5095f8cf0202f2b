/*
 * Supplies a file-local action that does nothing when invoked.
 */
package com.pelneza.app.ui.screens

private object NoOpActionC : () -> Unit { override fun invoke() {} }
