/*
 * A third no-op callback where a () -> Unit handler is required.
 */
package com.pelneza.app.ui.screens

private val ChatInputBarEmptyActionC: () -> Unit = { }
