/*
 * Renders a fixed label followed by the number of members currently in the call selection.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reads the set size at each composition, so the count follows selection changes.
 */
private class CallButtonLabel(private val selectedCallMembers: MutableState<Set<Int>>) { @Composable fun RowScope.invoke() { Text("发起（${selectedCallMembers.value.size}）") } }
