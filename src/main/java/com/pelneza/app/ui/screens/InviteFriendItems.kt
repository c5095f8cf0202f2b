/*
 * Fills a lazy list with the friends who can still be invited, one tappable checkbox row each. The
 * selection lives in a SnapshotStateList of friend ids owned by the caller. Tapping a row adds or
 * removes that id, and the row's icon, tint and description are read from the same list. Because
 * it is snapshot state, a change recomposes the affected rows, and the caller can read the final
 * selection from it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.wxGreen

internal class InviteFriendItems(
    private val friends: List<Friend>,
    private val existingIds: Set<Int>,
    private val selected: SnapshotStateList<Int>,
    private val goldColor: Color,
    private val textColor: Color
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Only friends that are not already members can be invited
        val selectable = friends.filter { friend -> friend.id !in existingIds }
        listScope.items(selectable) { f ->
            Row(Modifier.fillMaxWidth().clickable(onClick = remember<() -> Unit>(f) { { if (f.id !in selected) selected.add(f.id) else selected.remove(f.id) } }).padding(vertical = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
                // All three choices use the same membership test. A selected friend gets a green
                // check and the selected description, an unselected one a grey empty circle and
                // the unselected description.
                Icon(imageVector = (if (f.id in selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked), contentDescription = (if (f.id in selected) "已选" else "未选"), modifier = Modifier.size(22.dp), tint = (if (f.id in selected) wxGreen else Color(0xFFCCCCCC)))
                Spacer(modifier = Modifier.width(8.dp))
                // The avatar is drawn in goldColor, over the same color at 25% alpha.
                AvatarImage(avatar = f.avatar, name = f.nickname, size = 36.dp, bg = goldColor.copy(alpha = 0.25f), fg = goldColor)
                Spacer(modifier = Modifier.width(10.dp))
                // A weight of 1 gives the name whatever row width remains after the fixed-size
                // icon, avatar and spacers.
                Text(text = f.nickname, modifier = Modifier.weight(weight = 1.0f), color = textColor, fontSize = 14.sp)
            }
        }
    }
}
