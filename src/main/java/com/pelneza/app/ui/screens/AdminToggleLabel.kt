/*
 * Shows the admin toggle's text: the revoke wording in dimColor for current admins, otherwise the
 * set-admin wording in blue.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminToggleLabel(isAdminMember: Boolean, dimColor: Color) {
    Text(text = (if (isAdminMember) "撤销管理员" else "设为管理员"), color = (if (isAdminMember) dimColor else Color(0xFF3B82F6)), fontSize = 12.sp)
}
