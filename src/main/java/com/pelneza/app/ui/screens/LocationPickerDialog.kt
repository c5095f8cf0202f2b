/*
 * Shows a full-screen dialog for picking and sending a location. Once permission is granted, one
 * effect reads the device position and converts it with Gcj02Converter. It then asks ChatApiClient
 * for an address and nearby places, and makes that point the selection. A second effect re-fetches
 * a map thumbnail whenever the selection changes, and a third runs a debounced keyword search. All
 * three share the remembered state and the bearer token; parsePoi turns each backend reply into
 * LocationPoint lists, and LocationRow draws one entry.
 */
package com.pelneza.app.ui.screens

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxDarkMapFilter
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.util.Gcj02Converter
import com.pelneza.app.util.LocationHelper
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Builds LocationPoint values from the reply's "data" array; a reply without that array gives an
 * empty list rather than an error.
 */
private fun parsePoi(js: JSONObject): List<LocationPoint> {
    val arr = js.optJSONArray("data") ?: return emptyList()
    // mapNotNull drops every skipped entry, so the result can be shorter than the array.
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val lat = o.optDouble("lat", 0.0)
        val lng = o.optDouble("lng", 0.0)
        // A missing coordinate defaults to 0.0, so this also drops entries lacking lat or lng; for
        // example {"lat":31.2} has lng 0.0 and is discarded, as is any entry whose value is
        // exactly zero.
        if (lat == 0.0 || lng == 0.0) return@mapNotNull null
        // A blank name falls back to a placeholder label, while a missing address becomes an empty
        // string, which the rows treat as "no address line".
        LocationPoint(lat, lng, o.optString("name").ifBlank { "未知地点" }, o.optString("address"))
    }
}

/**
 * 发送位置（微信式）：请求定位权限 → 获取当前位置(WGS→GCJ-02) → 逆地址解析 → 后端静态缩略图 →
 * 附近地点列表 → 可关键词搜索（输入框内）→ 点击选中 → 发送。
 */
@Composable
fun LocationPickerDialog(
    darkMode: Boolean,
    onDismiss: () -> Unit,
    onSend: (LocationPoint) -> Unit,
) {
    val context = LocalContext.current
    // The chat token is preferred and the general token is the fallback; when both are null, every
    // effect below returns without calling the backend.
    val bearer = AuthManager.chatToken ?: AuthManager.token
    val bg = if (darkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (darkMode) Color(0xFFEDEDED) else Color(0xFF111111)
    val accent = wxGreen
    val divider = if (darkMode) Color(0xFF333333) else Color(0xFFEEEEEE)
    val dim = if (darkMode) Color(0xFF9A9A9A) else Color(0xFF888888)

    // Seeded from the current grant, so a user who already allowed location skips the request and
    // the fetch effect starts at once.
    var hasPerm by remember { mutableStateOf(LocationHelper.hasPermission(context)) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var current by remember { mutableStateOf<LocationPoint?>(null) }
    var nearby by remember { mutableStateOf<List<LocationPoint>>(emptyList()) }
    var selected by remember { mutableStateOf<LocationPoint?>(null) }
    var mapBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var keyword by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<LocationPoint>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        hasPerm = res.values.any { it } || LocationHelper.hasPermission(context)
    }

    // 进入即请求权限
    LaunchedEffect(Unit) {
        // Runs once when the dialog enters composition, and only asks if permission is missing.
        if (!hasPerm) permLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
    }

    // 拿到权限后获取当前位置 + 附近地点
    LaunchedEffect(hasPerm) {
        // Keyed on hasPerm, so it restarts when a grant arrives and flips the flag from false to
        // true.
        if (!hasPerm) return@LaunchedEffect
        // With no token the error is shown and loading is never set, so the map placeholder does
        // not claim to be loading.
        val t = bearer ?: run { error = "未登录"; return@LaunchedEffect }
        loading = true
        error = null
        try {
            val wgs = LocationHelper.getCurrentWgs(context)
            if (wgs == null) {
                error = "无法获取定位，请确认已开启定位服务"
            } else {
                // Every later call and the stored point use the converted coordinates, not the raw
                // fix.
                val (gLat, gLng) = Gcj02Converter.convert(wgs.latitude, wgs.longitude)
                val regeo = ChatApiClient.geoRegeo(t, gLat, gLng)
                val d = regeo.optJSONObject("data")
                val pt = LocationPoint(
                    lat = gLat, lng = gLng,
                    name = d?.optString("name").orEmpty().ifBlank { "我的位置" },
                    address = d?.optString("address").orEmpty(),
                )
                // current and selected get the same instance; rows compare with ===, so this is
                // what highlights the pinned row first.
                current = pt
                selected = pt
                // A nearby failure only empties the list, keeping the located point selectable and
                // sendable.
                nearby = try {
                    parsePoi(ChatApiClient.geoNearby(t, gLat, gLng, 20))
                } catch (e: Exception) {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            // Covers failures in reading the fix, the conversion and the address lookup; in those
            // cases nothing is selected.
            error = "定位失败：${e.message}"
        }
        loading = false
    }

    // 选中点变化 → 拉静态缩略图
    LaunchedEffect(selected) {
        // Keyed on selected, so each new pick restarts this fetch and cancels one still in flight.
        val pt = selected ?: return@LaunchedEffect
        val t = bearer ?: return@LaunchedEffect
        // Cleared first so the previous point's thumbnail is not shown while the new one loads or
        // if it fails.
        mapBitmap = null
        try {
            val bytes = ChatApiClient.geoStaticMap(t, pt.lat, pt.lng, 16, 600, 300)
            // decodeByteArray returns null for bytes it cannot decode, which leaves the
            // placeholder text in place.
            mapBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            // 拉取失败时保持无缩略图
        }
    }

    // 关键词搜索（防抖 450ms）
    LaunchedEffect(keyword) {
        // Trimming makes a whitespace-only query behave like an empty one, matching the list
        // choice further down.
        val kw = keyword.trim()
        if (kw.isEmpty()) { searchResults = emptyList(); return@LaunchedEffect }
        // Each keystroke changes keyword and restarts this effect, cancelling the pending delay;
        // typing "c", "ca", "caf" within 450 ms each sends only "caf".
        delay(450)
        val t = bearer ?: return@LaunchedEffect
        // While this is true the list shows a progress line above the previous results.
        searching = true
        searchResults = try {
            parsePoi(ChatApiClient.geoSearch(t, kw, ""))
        } catch (e: Exception) {
            emptyList()
        }
        searching = false
    }

    // Together with fillMaxSize below, turning off the platform width lets the dialog cover the
    // whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(Modifier.fillMaxSize().background(bg)) {
            // 顶栏：关闭 / 标题 / 发送
            Row(
                Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Close, "关闭",
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable { onDismiss() }.padding(8.dp)
                        .size(20.dp), tint = textColor)
                Spacer(Modifier.width(4.dp))
                Text("发送位置", Modifier.weight(1f), color = textColor, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold)
                // Send stays disabled until a point exists, and sending only calls onSend, so
                // closing the dialog is left to the caller.
                val canSend = selected != null
                Text(
                    "发送",
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = canSend) { selected?.let(onSend) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (canSend) accent else dim, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }

            // 搜索栏（输入框内可搜索）
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text("搜索地点", fontSize = 14.sp, color = dim) },
                leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = dim) },
                trailingIcon = {
                    if (keyword.isNotEmpty()) {
                        // Clearing the keyword restarts the search effect, which empties the
                        // results at once and switches the list back to nearby places.
                        Icon(Icons.Filled.Cancel, "清空",
                            Modifier.size(16.dp).clickable { keyword = "" }, tint = dim)
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textColor, unfocusedTextColor = textColor,
                    focusedBorderColor = accent, unfocusedBorderColor = divider),
            )

            // 静态地图缩略图（暗黑模式下加滤镜）
            val bmp = mapBitmap
            Box(
                Modifier.fillMaxWidth().height(170.dp).padding(horizontal = 12.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (darkMode) Color(0xFF2A2A2A) else Color(0xFFF2F2F2)),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder reads loading, which only the location fetch sets, not the
                // thumbnail request.
                if (bmp != null) {
                    Image(bmp.asImageBitmap(), "地图", Modifier.fillMaxSize(),
                        colorFilter = if (darkMode) wxDarkMapFilter() else null)
                } else {
                    Text(if (loading) "地图加载中…" else "暂无地图预览", color = dim, fontSize = 13.sp)
                }
            }

            // 已选点信息
            selected?.let { pt ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(pt.name, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Shows up to two address lines here, while each row shows one.
                    if (pt.address.isNotBlank()) {
                        Text(pt.address, color = dim, fontSize = 12.sp, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            HorizontalDivider(color = divider)

            // 列表区
            when {
                // Without permission the list area offers a button that relaunches the request;
                // its callback updates hasPerm and so starts the location effect.
                !hasPerm -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("需要定位权限才能发送位置", color = dim, fontSize = 14.sp)
                        Spacer(Modifier.height(10.dp))
                        Text("授予权限", Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable {
                                permLauncher.launch(arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ))
                            }.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = accent, fontSize = 14.sp)
                    }
                }
                else -> {
                    // Only the search branch reads this; the nearby branch reads nearby directly.
                    val list = if (keyword.trim().isEmpty()) nearby else searchResults
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        if (keyword.trim().isEmpty()) {
                            // 「我的位置」置顶
                            current?.let { cur ->
                                item(key = "cur") {
                                    // Highlighted only when selected is this exact instance, so a
                                    // nearby place with equal values does not also light up.
                                    LocationRow(cur, selected === cur, textColor, dim, accent) {
                                        selected = cur
                                    }
                                }
                            }
                            item {
                                Text("附近地点", Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = dim, fontSize = 12.sp)
                            }
                            // Hidden while loading so the empty message does not flash before the
                            // first results arrive.
                            if (nearby.isEmpty() && !loading) {
                                item { Text("附近暂无可选地点", Modifier.padding(16.dp),
                                    color = dim, fontSize = 13.sp) }
                            }
                            // Keys come from the position in the list, since places may share
                            // coordinates. The "n" and "s" prefixes keep them apart from "cur" and
                            // from each other.
                            itemsIndexed(nearby, key = { i, _ -> "n$i" }) { _, p ->
                                LocationRow(p, selected === p, textColor, dim, accent) { selected = p }
                            }
                        } else {
                            // During the 450 ms debounce searching is still false, so the previous
                            // outcome stays on screen until the request starts.
                            if (searching) {
                                item { Text("搜索中…", Modifier.padding(16.dp), color = dim, fontSize = 13.sp) }
                            } else if (list.isEmpty()) {
                                item { Text("未找到相关地点", Modifier.padding(16.dp), color = dim, fontSize = 13.sp) }
                            }
                            itemsIndexed(list, key = { i, _ -> "s$i" }) { _, p ->
                                LocationRow(p, selected === p, textColor, dim, accent) {
                                    // A search pick becomes the selection and triggers a new
                                    // thumbnail; clearing the keyword then returns to the nearby
                                    // list, where that point has no row to highlight.
                                    selected = p
                                    keyword = ""
                                }
                            }
                        }
                    }
                }
            }

            // 底部错误提示
            error?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    color = Color(0xFFE53935), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Draws one tappable place entry; selection only changes its colours, weight and trailing check,
 * and the click is passed straight through to the caller.
 */
@Composable
internal fun LocationRow(
    point: LocationPoint,
    selected: Boolean,
    textColor: Color,
    dim: Color,
    accent: Color,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.LocationOn, null, Modifier.size(16.dp), tint = dim)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(point.name, color = if (selected) accent else textColor, fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Rows without an address collapse to a single name line.
            if (point.address.isNotBlank()) {
                Text(point.address, color = dim, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // The check mark appears only on the selected row, beside the accent-coloured bold name.
        if (selected) Icon(Icons.Filled.Check, "已选", Modifier.size(16.dp), tint = accent)
    }
}
