/*
 * Closes the member picker by writing false to its shared flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private class DismissMemberPick(private val showMemberPick: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMemberPick.value = false } }
