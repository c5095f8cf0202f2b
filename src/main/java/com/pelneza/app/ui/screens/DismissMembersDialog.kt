/*
 * Closes the members dialog by writing false to its shared flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissMembersDialog(private val showMembersDialog: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMembersDialog.value = false } }
