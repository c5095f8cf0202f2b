/*
 * A no-op callback for places that require a () -> Unit handler.
 */
package com.pelneza.app.ui.screens

private val ChatInputBarEmptyActionA: () -> Unit = { }
