/*
 * Shows a chooser for opening one location in a map: a row for each map app that MapLauncher
 * reports, each with a view action and a navigate action, then a fixed web-map row and a cancel
 * line. Each action passes the same lat, lng, name and address to MapLauncher.uriFor, with a final
 * boolean that is true only for navigation. When MapLauncher.open returns false, the same flag
 * goes to h5Url for the web fallback. Every action ends with onDismiss, so the caller must stop
 * showing the dialog there.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.util.MapLauncher

/**
 * 自绘地图应用选择弹窗（定位用）。
 *
 * 列出可用的地图 App，每个 App 一行"查看（标记）/导航（算路线）"并排，
 * 用户可能只想看位置不导航；底部固定一个"网页地图"H5 兜底。
 */
@Composable
fun MapChooserDialog(
    lat: Double,
    lng: Double,
    name: String,
    address: String,
    darkMode: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so the app list is read once when the dialog enters composition and is
    // not refreshed while it stays open; if the list is empty, only the web row and cancel remain.
    val apps = remember { MapLauncher.availableApps(context) }

    // 配色
    val bg = if (darkMode) Color(0xFF2A2A2A) else Color.White
    // Each colour pair is chosen once from darkMode and passed down to every row, so a theme
    // change reaches the rows only through this recomposition.
    val textColor = if (darkMode) Color(0xFFEDEDED) else Color(0xFF111111)
    val dim = if (darkMode) Color(0xFF9A9A9A) else Color(0xFF888888)
    val accent = wxGreen

    // onDismissRequest fires on back press or outside tap, but the dialog only disappears when the
    // caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // Clipping comes before background so the fill is drawn inside the 14dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(bg),
        ) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                Text(
                    "选择地图应用",
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                // isNotBlank treats a whitespace-only address as missing; for example name "Cafe"
                // with address "Main St" gives "Cafe · Main St", while address " " gives just
                // "Cafe".
                val subtitle = if (address.isNotBlank()) "$name · $address" else name
                // 小字号，最多 2 行，再长则省略
                Text(
                    subtitle,
                    color = dim,
                    fontSize = 12.sp,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            // The divider colour matches the one below the app list, so the app rows sit between
            // two identical lines.
            HorizontalDivider(color = if (darkMode) Color(0xFF3A3A3A) else Color(0xFFEFEFEF))

            // Rows appear in the order availableApps returns them.
            apps.forEach { app ->
                MapAppRow(
                    icon = mapAppIcon(app.key),
                    label = app.label,
                    textColor = textColor,
                    dim = dim,
                    accent = accent,
                    onView = {
                        val uri = MapLauncher.uriFor(app.key, lat, lng, name, address, false)
                        // 调起失败则走 H5 兜底
                        if (!MapLauncher.open(context, uri)) {
                            // The result of the fallback open is ignored, and the dialog closes
                            // whether or not either launch worked.
                            MapLauncher.open(context, MapLauncher.h5Url(lat, lng, name, false))
                        }
                        onDismiss()
                    },
                    onNavi = {
                        val uri = MapLauncher.uriFor(app.key, lat, lng, name, address, true)
                        if (!MapLauncher.open(context, uri)) {
                            // The fallback keeps the navigation flag true, so a failed app launch
                            // still leads to a route in the browser rather than a plain marker.
                            MapLauncher.open(context, MapLauncher.h5Url(lat, lng, name, true))
                        }
                        onDismiss()
                    },
                )
            }

            // 永远在底部留一个高德网页地图 H5 兜底 —— 各种特殊情况下都能用
            // （系统没装原生地图 → 浏览器里也能看）
            MapAppRow(
                icon = Icons.Filled.Public,
                label = "网页地图（高德）",
                textColor = textColor,
                dim = dim,
                accent = accent,
                onView = {
                    MapLauncher.open(context, MapLauncher.h5Url(lat, lng, name, false))
                    onDismiss()
                },
                onNavi = {
                    MapLauncher.open(context, MapLauncher.h5Url(lat, lng, name, true))
                    onDismiss()
                },
            )

            HorizontalDivider(color = if (darkMode) Color(0xFF3A3A3A) else Color(0xFFEFEFEF))

            // Cancel only calls onDismiss and opens nothing; the whole padded width is clickable.
            Text(
                "取消",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onDismiss() }
                    .padding(vertical = 14.dp),
                color = dim,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 弹窗里的单行地图 App 入口：图标 + 名字 + "查看"按钮 + "导航"按钮。 */
@Composable
private fun MapAppRow(
    icon: ImageVector,
    label: String,
    textColor: Color,
    dim: Color,
    accent: Color,
    onView: () -> Unit,
    onNavi: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon, label,
            modifier = Modifier.size(22.dp),
            tint = accent,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the label all width the icon and buttons leave, so the buttons keep
        // their size and a long label is cut to one line with an ellipsis.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = 15.sp,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Clip comes before clickable so the press ripple is rounded; padding comes after
        // clickable so the touch area includes the padding.
        Text(
            "查看",
            color = accent,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onView)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        Spacer(Modifier.width(4.dp))
        // The filled accent background with white text makes navigate the primary action beside
        // the plain-text view action; background precedes clickable so the fill covers the whole
        // padded button.
        Text(
            "导航",
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(accent)
                .clickable(onClick = onNavi)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/**
 * 每个地图 App 的图标 —— 用语义通用的 Material 图标，不用具体品牌 logo。
 * 未知的 App 用 Public。
 */
private fun mapAppIcon(key: String): ImageVector = when (key) {
    "tencent" -> Icons.Filled.Explore
    "amap" -> Icons.Filled.Map
    "baidu" -> Icons.Filled.LocationOn
    else -> Icons.Filled.Public
}
