/*
 * Shows the contacts tab: a shortcut card for friend requests and groups, then the friend list
 * split into letter sections, with pull-to-refresh, a letter sidebar that jumps to a section, and
 * a long-press delete dialog. ContactsScreen reads friends and the pending-request count from
 * ChatViewModel and buckets friends with initialOf. It also builds a letter-to-position map that
 * has to match the order in which the LazyColumn emits its items. ContactRow and FriendRow draw
 * the rows. The screen owns the local UI state: dialog target, in-flight delete flag and refresh
 * flag.
 */
package com.pelneza.app.ui.screens

import android.icu.text.Transliterator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.lightBackgroundStart
import com.pelneza.app.ui.theme.lightGoldPrimary
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxDarkBg
import com.pelneza.app.ui.theme.wxDarkDivider
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextDim
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

/**
 * Caller-supplied colors are passed down to every row, so one set of values themes the whole list.
 * scrollToTopTick acts as a trigger: each new positive value scrolls back to the first item.
 */
@Composable
fun ContactsScreen(
    viewModel: ChatViewModel,
    onOpenFriendRequests: () -> Unit,
    onOpenGroups: () -> Unit = EmptyContactsAction,
    onOpenFriendDetail: (Friend) -> Unit,
    // Theme colors
    cardColor: Color = wxCard(),
    textColor: Color = wxTextPrimary(),
    dimColor: Color = wxTextSecondary(),
    goldColor: Color = lightGoldPrimary,
    scrollToTopTick: Int = 0,
) {
    // The groupings below are recomputed only when this value compares unequal to the one from the
    // previous composition.
    val friends = viewModel.friends
    val listState = rememberLazyListState()
    // The effect restarts whenever the tick changes. The zero check stops the first composition
    // from scrolling, so a change from 1 to 2 scrolls, but a recomposition that passes the same
    // value again does nothing.
    LaunchedEffect(scrollToTopTick) {
        if (scrollToTopTick > 0) { listState.animateScrollToItem(0) }
    }
    val pendingRequestCount = viewModel.pendingRequestCount
    val coroutineScope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A non-null value is what shows the confirmation dialog at the bottom; clearing it closes the
    // dialog.
    var deleteTarget by remember { mutableStateOf<Friend?>(null) }
    // While true, the confirm button is disabled and tapping outside the dialog is ignored, so one
    // delete cannot be started twice.
    var deleting by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    // Refresh the friend list when the screen enters composition
    LaunchedEffect(Unit) { viewModel.refreshFriends() }

    // Group friends by first letter
    val grouped = remember(friends) {
        // groupBy keeps each friend's order from the source list inside its section. The
        // comparator ranks "#" as 1 and every letter as 0, then sorts alphabetically, so keys Z,
        // #, A come out as A, Z, #.
        friends.groupBy { f -> initialOf(f.displayName) }
            .toSortedMap(compareBy<String> { if (it == "#") 1 else 0 }.thenBy { it })
    }
    // Build letter → position map for letter nav
    val sectionIndex = remember(grouped) {
        // LinkedHashMap keeps the iteration order of grouped. Each letter's position is the
        // running count of earlier headers and friends after the one shortcut card, so it stays in
        // step with how the LazyColumn items are emitted further down.
        val map = LinkedHashMap<String, Int>()
        // Starts at 1 because the shortcut card is item 0. Example: A with 2 friends and B with 3
        // gives A at 1 and B at 1+2+1 = 4, and the next section at 8.
        var idx = 1
        grouped.forEach { (letter, list) ->
            map[letter] = idx
            idx += list.size + 1 // +1 for the header item
        }
        map
    }

    // The outer Box lets the letter sidebar sit on top of the list, aligned to the right edge.
    Box(modifier = Modifier.fillMaxSize().background(if (isInDarkTheme()) wxDarkBg else lightBackgroundStart)) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                coroutineScope.launch {
                    // Setting the flag first shows the indicator for the whole refresh, not only
                    // during the final delay.
                    refreshing = true
                    // The three refreshes are called one after another inside the same coroutine:
                    // friends, then requests, then groups.
                    viewModel.refreshFriends()
                    viewModel.refreshRequests()
                    viewModel.refreshGroups()
                    // Keeps the indicator visible for another half second after the refresh calls
                    // return, so a fast refresh still shows the spinner briefly.
                    kotlinx.coroutines.delay(500)
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {

                // Contacts shortcut card
                item(key = "contacts_shortcuts") {
                    // The outer padding insets the card from the screen edges; the clip below
                    // gives both rows shared rounded corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(cardColor),
                        ) {
                            // Friend requests entry; the pending count becomes the red badge,
                            // which appears only when the count is above zero.
                            ContactRow(
                                icon = Icons.Filled.Group,
                                iconBg = wxGreen,
                                title = "新的朋友",
                                badge = pendingRequestCount,
                                cardColor = cardColor, textColor = textColor, dimColor = dimColor,
                                onClick = onOpenFriendRequests,
                            )
                            // Separates the two shortcut rows, indented from the left like the row
                            // dividers.
                            HorizontalDivider(modifier = Modifier.padding(start = 66.dp), thickness = 0.dp, color = if (isInDarkTheme()) wxDarkDivider else wxDivider)
                            // Groups entry; it passes no badge, so the default of 0 keeps it
                            // without one.
                            ContactRow(
                                icon = Icons.Filled.Groups,
                                iconBg = Color(0xFF607D8B),
                                title = "我的群聊",
                                cardColor = cardColor, textColor = textColor, dimColor = dimColor,
                                onClick = onOpenGroups,
                            )
                        }
                    }
                }

                // Each section emits exactly one header item followed by one item per friend.
                // sectionIndex counts positions the same way, so changing this emission order
                // breaks the sidebar jumps. Lazy item keys must be unique, so friend ids must not
                // repeat and must not collide with "contacts_shortcuts" or the "header_" keys.
                grouped.forEach { (letter, groupFriends) ->
                    // Letter header
                    item(key = "header_$letter") {
                        // The header background matches the screen background, so section labels
                        // read as gaps between the card-colored rows.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (isInDarkTheme()) wxDarkBg else lightBackgroundStart)
                                .padding(start = 16.dp, top = 4.dp, bottom = 0.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                letter,
                                color = goldColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    // Friends in this section
                    items(groupFriends, key = { it.id }) { friend ->
                        FriendRow(
                            friend = friend,
                            cardColor = cardColor, textColor = textColor, dimColor = dimColor, goldColor = goldColor,
                            onClick = { onOpenFriendDetail(friend) },
                            onLongPress = { deleteTarget = friend },
                        )
                    }
                }
            }
        }

        // Letter navigation sidebar — compact, only when enough friends
        if (friends.size >= 5) {
            // The sidebar always lists the 26 letters A to Z plus "#". Letters that have no
            // section are dimmed and cannot be clicked.
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp).width(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ('A'..'Z').map { it.toString() }.plus("#").forEach { letter ->
                    val exists = grouped.containsKey(letter)
                    Text(
                        letter,
                        modifier = Modifier.padding(vertical = 1.dp).clickable(enabled = exists) {
                            // Scrolling is a suspend operation, so it runs in the screen's
                            // coroutine scope and not in the click callback.
                            coroutineScope.launch {
                                // Looks up the section position from the letter-to-index map built
                                // above.
                                scrollToSection(sectionIndex, letter, listState)
                            }
                        }.padding(horizontal = 4.dp),
                        fontSize = 9.sp,
                        fontWeight = if (exists) FontWeight.Bold else FontWeight.Normal,
                        color = if (exists) goldColor else wxTextDim(),
                    )
                }
            }
        }
    }

    // Delete friend confirmation
    deleteTarget?.let { friend ->
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteTarget = null },
            title = { Text("删除好友", fontWeight = FontWeight.Bold) },
            text = { Text("确定删除好友「${friend.nickname}」吗？\n删除后将同时移除双方的聊天记录。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Raised before the call so the dialog locks while the delete is in
                            // flight.
                            deleting = true
                            // The target is cleared, and the dialog closed, only on success. On
                            // failure the dialog stays open with the same friend so the user can
                            // retry or cancel.
                            viewModel.deleteFriend(friend.id).onSuccess { deleteTarget = null }
                            // Reset whether or not the delete succeeded, so the confirm button
                            // becomes usable again.
                            deleting = false
                        }
                    },
                    enabled = !deleting,
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    // Cancel simply clears the target; no view model call is made.
                    Text("取消", color = dimColor)
                }
            },
        )
    }
}

// ── Contact row (icon + text + chevron) ──

@Composable
internal fun ContactRow(
    icon: ImageVector,
    iconBg: Color,
    title: String,
    badge: Int = 0,
    cardColor: Color = wxCard(),
    textColor: Color = wxTextPrimary(),
    dimColor: Color = wxTextSecondary(),
    onClick: () -> Unit,
) {
    // The Column stacks the clickable row over its own divider, so every ContactRow brings its
    // bottom separator with it.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardColor)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rounded icon background
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                // The title doubles as the icon's accessibility description, because the icon is
                // the row's only graphic.
                Icon(icon, contentDescription = title, tint = Color.White, modifier = Modifier.size(22.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                color = textColor,
                fontWeight = FontWeight.Medium,
            )
            // Zero or a negative count hides the badge. A count above 9 is capped, so 12 shows
            // "9+" and 3 shows "3".
            if (badge > 0) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFFF4444))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = if (badge > 9) "9+" else "$badge",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A trailing chevron shows that the row opens another screen; it is decorative, so it
            // has no content description.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = dimColor,
                modifier = Modifier.size(18.dp),
            )
        }
        // Indented divider under each row, colored by the current theme.
        HorizontalDivider(modifier = Modifier.padding(start = 66.dp), color = if (isInDarkTheme()) wxDarkDivider else wxDivider)
    }
}

// ── Friend row inside the contacts list ──

@Composable
internal fun FriendRow(
    friend: Friend,
    cardColor: Color = wxCard(),
    textColor: Color = wxTextPrimary(),
    dimColor: Color = wxTextSecondary(),
    goldColor: Color = lightGoldPrimary,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Tap runs onClick and long press runs onLongPress. In ContactsScreen these open the
        // friend detail and set the delete target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardColor)
                .combinedClickable(onClick = onClick, onLongClick = onLongPress)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar
            AvatarImage(
                avatar = friend.avatar,
                name = friend.displayName,
                size = 40.dp,
                bg = goldColor.copy(alpha = 0.25f),
                fg = goldColor,
            )

            // Gap between the 40dp avatar and the name column.
            Spacer(modifier = Modifier.width(12.dp))

            // Name only
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                // The name is kept to one line and ellipsized, so long names keep every friend row
                // the same height.
                Text(
                    friend.displayName, fontSize = 16.sp, color = textColor,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(start = 66.dp), color = if (isInDarkTheme()) wxDarkDivider else wxDivider)
    }
}

// ── Helper: compute section letter from display name ──

private fun initialOf(name: String): String {
    // Leading spaces are dropped so that a name like "  amy" is filed under A, not "#".
    val trimmed = name.trim()
    // An empty or all-blank name falls into the "#" section.
    if (trimmed.isEmpty()) return "#"
    val c = trimmed[0]
    return when {
        // ASCII letters map straight to their section; lowercase is uppercased, so "bob" goes
        // under B.
        c in 'A'..'Z' -> c.toString()
        c in 'a'..'z' -> c.uppercaseChar().toString()
        // isDigit also accepts non-ASCII digits, and all of them go to "#".
        c.isDigit() -> "#"
        else -> {
            // Other scripts (e.g. Han): use ICU Transliterator to get the Latin initial
            try {
                // ICU chain: Han characters become Latin name readings, Latin-ASCII then strips
                // accents, and Upper uppercases the result. Because of this, an accented initial
                // such as "é" ends up in section E. A new instance is created on every call, that
                // is, once per friend whenever the list is regrouped.
                val t = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Upper")
                val latin = t.transliterate(c.toString())
                // Only the first A to Z character of the output is used. If there is none, or if
                // any step above throws, the name is filed under "#".
                latin.firstOrNull { it in 'A'..'Z' }?.toString() ?: "#"
            } catch (_: Exception) { "#" }
        }
    }
}
