/*
 * Returns a click handler that stores the tapped target as pending confirmation.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private fun confirmForwardTarget(t: ForwardTarget, fwdConfirm: MutableState<ForwardTarget?>) = { fwdConfirm.value = t }
