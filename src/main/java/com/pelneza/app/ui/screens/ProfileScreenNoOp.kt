/*
 * A shared lambda that does nothing, for callbacks needing no action.
 */
package com.pelneza.app.ui.screens

private val ProfileScreenNoOp: () -> Unit = {}
