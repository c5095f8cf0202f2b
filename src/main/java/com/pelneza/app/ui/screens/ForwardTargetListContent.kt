package com.pelneza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.components.AvatarImage

// Fills the forward-target list: a header per non-empty section, then one row per target.
// Tapping a row stores that target in the confirmation state.
internal class ForwardTargetListContent(
    private val recentShown: List<ForwardTarget>,
    private val friendShown: List<ForwardTarget>,
    private val groupShown: List<ForwardTarget>,
    private val dimColor: androidx.compose.ui.graphics.Color,
    private val textColor: androidx.compose.ui.graphics.Color,
    private val goldColor: androidx.compose.ui.graphics.Color,
    private val fwdConfirmState: MutableState<ForwardTarget?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Emits the sections in a fixed order (recent, contacts, groups). Lazy list keys must be
     * unique across the whole list, so each header has its own fixed key and each section supplies
     * targets through its own key function.
     */
    override fun invoke(scope: LazyListScope) {
        // An empty section emits nothing, not even its header, so no title is shown above an empty
        // block.
        if (recentShown.isNotEmpty()) {
            scope.item(key = "__h_recent", content = { RecentChatsHeader(dimColor) })
            scope.items(recentShown, key = recentTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
        if (friendShown.isNotEmpty()) {
            scope.item(key = "__h_friend", content = { ContactsHeader(dimColor) })
            scope.items(friendShown, key = contactTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
        if (groupShown.isNotEmpty()) {
            scope.item(key = "__h_group", content = { GroupsHeader(dimColor) })
            scope.items(groupShown, key = groupTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
    }
}

@Composable
internal fun ForwardSectionHeader(title: String, dimColor: androidx.compose.ui.graphics.Color) {
    // Header text fills the row width and uses the dim color at 12sp, so it reads as a label above
    // the brighter 15sp target names.
    Text(title, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), dimColor, fontSize = 12.sp)
}

@Composable
internal fun ForwardTargetRow(
    target: ForwardTarget,
    textColor: androidx.compose.ui.graphics.Color,
    dimColor: androidx.compose.ui.graphics.Color,
    goldColor: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // clickable comes before padding in the chain, so the tap area covers the whole row including
    // its 16dp/8dp padding, not just the content.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar is given no image, the target's name, a 36dp size, a 20%-alpha copy of the
        // gold color and the full gold color.
        AvatarImage(null, target.name, 36.dp, goldColor.copy(alpha = 0.2f), goldColor)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name all width left after the avatar and tag, so a long name is cut
        // to one line with an ellipsis rather than pushing the tag out.
        Text(target.name, Modifier.weight(1f), textColor, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The trailing tag appears only for targets whose isPrivate is false.
        if (!target.isPrivate) Text("群聊", color = dimColor, fontSize = 12.sp)
    }
}
