/*
 * Lazy list item that lays out the group's member chips in a full-width FlowRow, with 16dp
 * horizontal and 14dp vertical padding and 4dp between wrapped rows. Its content comes entirely
 * from MemberChips, which gets the owner id, member list, admin flag, group info state, colors and
 * dialog flags passed in unchanged.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelneza.app.model.ChatMember

internal class MembersItemContent(private val ownerId: Int, private val members: List<ChatMember>, private val isAdmin: Boolean, private val groupInfo: MutableState<GroupInfoData?>, private val textColor: Color, private val goldColor: Color, private val showInviteDialog: MutableState<Boolean>, private val dimColor: Color, private val showRemoveDialog: MutableState<Boolean>, private val dangerColor: Color) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FlowRow(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The arguments are positional, so their order must match MemberChips' parameters. The
            // two dialog flags are passed as MutableState objects rather than their values, so any
            // write made there reaches the same state the caller holds.
            com.pelneza.app.ui.screens.MemberChips(ownerId, members, isAdmin, groupInfo, textColor, goldColor, showInviteDialog, dimColor, showRemoveDialog, dangerColor)
        }
    }

}
