/*
 * Shows the discover page as a top bar over one settings group of four rows, each opening its
 * screen through a caller callback. The moments row gets a badge once the feed count, refreshed on
 * entry, is above zero.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelneza.app.ui.components.WxSettingsGroup
import com.pelneza.app.ui.components.WxSettingsRow
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.navigation.Screen
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.viewmodel.MomentsViewModel

/** 发现页：朋友圈、游戏、扫一扫、摇一摇。 */
@Composable
fun DiscoverScreen(
    onBack: () -> Unit,
    onOpenMoments: () -> Unit,
    onOpenGameList: () -> Unit,
    onOpenScan: () -> Unit,
    onOpenShake: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val moments = MomentsViewModel.instance
    // Runs once each time the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { moments.refreshFeedCount() }
    Column(modifier.fillMaxSize().background(wxBg())) {
        WxTopBar(title = Screen.Discover.label, onBack = onBack)
        WxSettingsGroup(modifier = Modifier.padding(top = 8.dp)) {
            // The divider test i < 3 leaves it off only the fourth and last row, so adding a row
            // means moving that bound. The badge needs Moments and a positive feedCount: 0 hides
            // it, 2 shows it.
            listOf(Screen.Moments to onOpenMoments, Screen.GameList to onOpenGameList, Screen.Scan to onOpenScan,
                Screen.Shake to onOpenShake).forEachIndexed { i, (screen, action) ->
                WxSettingsRow("${screen.icon}  ${screen.label}", showArrow = true, showDivider = i < 3, onClick = action,
                    trailing = if (screen == Screen.Moments && moments.feedCount > 0) { { MomentsNewCountBadge(moments.feedCount) } } else null)
            }
        }
    }
}
