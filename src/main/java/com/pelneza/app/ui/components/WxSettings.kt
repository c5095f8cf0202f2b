package com.pelneza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.wxArrow
import com.pelneza.app.ui.theme.wxCardSolid
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxGroupTitle
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary

/** 设置页分组卡片，可带灰色小标题。 */
@Composable
fun WxSettingsGroup(
    modifier: Modifier = Modifier,
    header: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        if (header != null) {
            Text(header, color = wxGroupTitle(), fontSize = 13.sp,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp))
        }
        Column(Modifier.fillMaxWidth().background(wxCardSolid()), content = content)
    }
}

/** 设置项：标题、可选说明、右侧内容与箭头，下方分隔线。 */
@Composable
fun WxSettingsRow(
    title: String,
    subtitle: String? = null,
    showArrow: Boolean = false,
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, color = wxTextPrimary())
                if (subtitle != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(subtitle, fontSize = 12.sp, color = wxTextSecondary())
                }
            }
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
            if (showArrow) Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = wxArrow())
        }
        if (showDivider) HorizontalDivider(Modifier.padding(start = 16.dp), color = wxDivider())
    }
}
