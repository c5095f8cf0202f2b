/*
 * A (String) -> Unit callback that ignores the text it receives.
 */
package com.pelneza.app.ui.screens

private val ChatInputBarOnInputChange: (String) -> Unit = { }
