/*
 * Lists the games, first from the cached manifest and then from the server's manifest once it
 * loads, followed by one closing row. Each game opens through onOpenGame with its id. GameCard
 * draws a single game as a tappable card with an icon box, a name and an optional description.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.util.GameInfo
import com.pelneza.app.util.GameRepository

/** 游戏中心：先显示缓存的清单，再用服务器的清单刷新。 */
@Composable
fun GameListScreen(onBack: () -> Unit, onOpenGame: (String) -> Unit) {
    val ctx = LocalContext.current
    // The cache is read during the first composition, so the list appears before any network
    // result, and remember keeps it across recompositions.
    var games by remember { mutableStateOf(GameRepository.readManifestCache(ctx)) }
    // The server list replaces the cached one only when it is non-empty, so an empty result leaves
    // the cached games on screen.
    LaunchedEffect(Unit) { GameRepository.fetchManifest(ctx).takeIf { it.isNotEmpty() }?.let { games = it } }
    val dim = wxTextSecondary()
    Column(Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar("游戏", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed through GameIdKey on each game. GameListItem gets the whole list and
            // the index, and its click passes that game's id to onOpenGame.
            items(games.size, ItemKeyAt({ GameIdKey(it as GameInfo) }, games), ItemContentTypeAt(NullContentType, games)) { i ->
                GameListItem(games, { onOpenGame(it.id) }, i)
            }
            item { MoreGamesComingSoon(dim) }
        }
    }
}

@Composable
internal fun GameCard(game: GameInfo, onClick: () -> Unit) {
    // The outer padding comes before clip and clickable, so the margin is not tappable, while the
    // inner 12dp padding lies inside the tap area.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(wxCard()).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFE8C48E)), contentAlignment = Alignment.Center) {
            // Only the id gomoku gets a drawn icon. Every other game shows the first character of
            // its name, and an empty name gives empty text.
            if (game.id == "gomoku") Canvas(Modifier.size(48.dp), onDraw = GomokuIconCanvas)
            else Text(game.name.take(1), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(game.name, color = wxTextPrimary(), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (game.description.isNotBlank()) Text(game.description, color = wxTextSecondary(), fontSize = 12.sp)
        }
    }
}
