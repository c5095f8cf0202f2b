/*
 * Renders a moments list inside the given box: a header, a placeholder when the list is empty, one
 * card per moment, and a footer. Like and delete go to the view model. Comment taps write the
 * shared commentTarget and replyTo states, the same ones CommentDismissHandler clears.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.pelneza.app.model.Moment
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.MomentsViewModel

@Composable
internal fun MomentsScreenContent(
    scope: BoxScope,
    isFeed: Boolean,
    userName: String,
    userAvatar: String,
    onOpenUser: (Moment) -> Unit,
    list: SnapshotStateList<Moment>,
    loading: Boolean,
    viewModel: MomentsViewModel,
    onOpenDetail: (Moment) -> Unit,
    commentTarget: MutableState<Moment?>,
    replyTo: MutableState<Pair<Int, String>?>
) {
    with(scope) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // 动态流的头部是自己，点头像进自己的朋友圈
                val me = if (isFeed) Moment(0, AuthManager.chatUserId, AuthManager.nickname ?: AuthManager.username ?: "", AuthManager.avatar ?: "") else null
                if (me != null) MomentsHeader(me.name, me.avatar) { onOpenUser(me) } else MomentsHeader(userName, userAvatar) {}
            }

            // Waiting for loading to finish keeps the placeholder from flashing during a fetch.
            if (list.isEmpty() && !loading) {
                item { EmptyMoments(isFeed) }
            }

            // Keying by id keeps each card's state with its moment as the list changes, so ids
            // must be unique.
            items(list, key = { it.id }) { m ->
                MomentCard(
                    m = m,
                    onOpenUser = { onOpenUser(it) },
                    onLike = { viewModel.toggleLike(it) },
                    onComment = {
                        commentTarget.value = it
                        replyTo.value = null
                    },
                    onDeleteMoment = { viewModel.deleteMoment(it) },
                    onCommentClick = { m, c ->
                        commentTarget.value = m
                        replyTo.value = c.id to c.name
                    },
                    onOpenDetail = { onOpenDetail(it) }
                )
                HorizontalDivider(color = mDivider())
            }

            // The footer appears only once there is at least one moment.
            if (list.isNotEmpty()) {
                item { MomentsFooter(isFeed, viewModel, list) }
            }
        }
    }
}
