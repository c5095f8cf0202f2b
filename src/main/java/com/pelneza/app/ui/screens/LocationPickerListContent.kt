/*
 * Builds the rows of a location picker's lazy list from shared state. In search mode it adds a
 * searching row while a search runs, or an empty row when the results are empty. Otherwise it adds
 * the current location (when known), a nearby header, and a loading row while nearby points are
 * loading and still empty. Every mode then adds one row per point in list. All rows share the
 * selected state: tapping any row sets it, and tapping a list row also clears keyword.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * State values are read each time invoke runs, so the rows match the state at that moment; list is
 * a fixed snapshot taken when this is built.
 */
@OptIn(ComposeCompilerApi::class)
internal class LocationPickerListContent(
    private val showSearch: Boolean,
    private val list: List<LocationPoint>,
    private val searching: MutableState<Boolean>,
    private val dim: Color,
    private val current: MutableState<LocationPoint?>,
    private val textColor: Color,
    private val accent: Color,
    private val selected: MutableState<LocationPoint?>,
    private val loading: MutableState<Boolean>,
    private val nearby: MutableState<List<LocationPoint>>,
    private val keyword: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
                if (showSearch) {
                    if (searching.value) {
                        scope.item(content = composableLambdaInstance(472395029, true, LocationPickerSearchingItem(dim)) as @Composable LazyItemScope.() -> Unit)
                    } else {
                        // When not searching and results exist, no status row is added; the
                        // results come only from the items call below.
                        if (list.isEmpty()) scope.item(content = composableLambdaInstance(1899586124, true, LocationPickerEmptyItem(dim)) as @Composable LazyItemScope.() -> Unit)
                    }
                } else {
                    // The key "current" has no comma, so it cannot collide with the coordinate
                    // keys of the list rows.
                    current.value?.let { scope.item(key = "current", content = composableLambdaInstance(471658353, true, LocationPickerCurrentItem(it, textColor, dim, accent, selected)) as @Composable LazyItemScope.() -> Unit) }
                    scope.item(content = composableLambdaInstance(2031924263, true, LocationPickerHeaderItem(dim)) as @Composable LazyItemScope.() -> Unit)
                    // This checks nearby rather than list, so the loading row goes away as soon as
                    // any nearby point arrives, even while loading stays true.
                    if (loading.value && nearby.value.isEmpty()) {
                        scope.item(content = composableLambdaInstance(-1153732436, true, LocationPickerLoadingItem(dim)) as @Composable LazyItemScope.() -> Unit)
                    }
                }
                // Points of the search results or the nearby list, keyed by their point
                scope.items(count = list.size, key = { index -> LocationPickerItemKey(list[index]) }, contentType = { null }, itemContent = composableLambdaInstance(-632812321, true, LocationPickerItemContent(list, textColor, dim, accent, selected, keyword)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}

/**
 * For example, lat 31.2 and lng 121.5 give the key "31.2,121.5". The list must not hold two points
 * with the same coordinates, because lazy list keys must be unique.
 */
internal fun LocationPickerItemKey(p: LocationPoint): Any = "${p.lat},${p.lng}"

/**
 * Status row shown in place of results while a search is running.
 */
internal class LocationPickerSearchingItem(private val dim: Color) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) { Text("搜索中…", Modifier.padding(16.dp), color = dim, fontSize = 13.sp) }
}

internal class LocationPickerEmptyItem(private val dim: Color) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) { Text("未找到相关地点", Modifier.padding(16.dp), color = dim, fontSize = 13.sp) }
}

/**
 * Smaller, tighter-padded label placed above the nearby points.
 */
internal class LocationPickerHeaderItem(private val dim: Color) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text("附近地点", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = dim, fontSize = 12.sp)
    }
}

internal class LocationPickerLoadingItem(private val dim: Color) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) { Text("定位中…", Modifier.padding(16.dp), color = dim, fontSize = 13.sp) }
}

internal class LocationPickerCurrentItem(
    private val point: LocationPoint,
    private val textColor: Color,
    private val dim: Color,
    private val accent: Color,
    private val selected: MutableState<LocationPoint?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Selection compares by reference, so only this exact instance is highlighted, not another
        // point with equal coordinates.
        LocationRow(point, selected.value === point, textColor, dim, accent) { selected.value = point }
    }
}

internal class LocationPickerItemContent(
    private val list: List<LocationPoint>,
    private val textColor: Color,
    private val dim: Color,
    private val accent: Color,
    private val selected: MutableState<LocationPoint?>,
    private val keyword: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index runs from 0 to list.size - 1, because the row count was taken from this same list.
        val p = list[index]
        // Picking a search result clears the keyword, returning the list to the nearby view.
        LocationRow(p, selected.value === p, textColor, dim, accent) { selected.value = p; keyword.value = "" }
    }
}
