/*
 * Draws the "搜索" (search) placeholder text for the forward search field, at 14sp in the dim
 * colour.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// 转发搜索框的占位提示。
@Composable
internal fun SearchHint(dimColor: Color) {
    Text("搜索", color = dimColor, fontSize = 14.sp)
}
