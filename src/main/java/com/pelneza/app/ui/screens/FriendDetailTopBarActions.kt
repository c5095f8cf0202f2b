/*
 * Draws the overflow button for a friend's detail top bar and its dropdown of remark-edit, block
 * and delete actions. All state lives in MutableState holders owned by the caller, and this class
 * only writes to them, so the caller must watch showEditRemark, showBlockConfirm and
 * showDeleteConfirm to show the matching dialogs. Each item clears showMenu before raising its own
 * flag, so the menu closes as its dialog is requested.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.theme.wxCard

internal class FriendDetailTopBarActions(
    private val textColor: Color,
    private val showMenu: MutableState<Boolean>,
    private val detail: MutableState<Friend>,
    private val remarkInput: MutableState<String>,
    private val phoneInput: MutableState<String>,
    private val showEditRemark: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The Box anchors the DropdownMenu to the ⋮ text, so the menu opens at the button's
        // position.
        Box {
            Text(
                "⋮",
                color = textColor,
                fontSize = 24.sp,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showMenu.value = true }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // Visibility follows showMenu alone, and a tap outside resets it to false through
            // onDismissRequest.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
                modifier = Modifier.background(color = wxCard()),
            ) {
                // Copies the current remark and phone into the input states before opening the
                // editor, so it starts prefilled, with null turned into "".
                DropdownMenuItem(
                    text = { Text("编辑备注", color = textColor) },
                    onClick = {
                        showMenu.value = false
                        remarkInput.value = detail.value.remark ?: ""
                        phoneInput.value = detail.value.phone ?: ""
                        showEditRemark.value = true
                    },
                )
                DropdownMenuItem(
                    text = { Text("拉黑", color = textColor) },
                    onClick = {
                        showMenu.value = false
                        showBlockConfirm.value = true
                    },
                )
                DropdownMenuItem(
                    text = { Text("删除", color = androidx.compose.ui.graphics.Color.Red) },
                    onClick = {
                        showMenu.value = false
                        showDeleteConfirm.value = true
                    },
                )
            }
        }
    }
}
