/*
 * Shows one moment with its comments and lets the user like it, delete it or its comments, and
 * comment on it or reply to a comment. The moment is looked up by id from MomentsViewModel; while
 * that lookup is null, the body shows a spinner and the comment bar is hidden. Tapping a comment
 * stores its id and author name in replyTo, which the bottom bar's placeholder and send action
 * then use.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Moment
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.viewmodel.MomentsViewModel

@Composable
fun MomentDetailScreen(
    viewModel: MomentsViewModel,
    mid: Int,
    onBack: () -> Unit,
    onOpenUser: (Moment) -> Unit = {}
) {
    // This lookup runs again on each recomposition, and the screen shows the spinner until it
    // returns non-null.
    val moment = viewModel.findById(mid)
    var text by remember { mutableStateOf("") }
    // Holds the id and author name of the comment being answered. Null means a plain comment on
    // the moment, which is sent with reply id 0.
    var replyTo by remember { mutableStateOf<Pair<Int, String>?>(null) }

    // Keyed on mid, so the effect runs once per id. It fetches only if the lookup missed when it
    // ran, so a moment that is already present is not requested again.
    LaunchedEffect(mid) {
        if (moment == null) viewModel.loadOne(mid)
    }
    Scaffold(
        topBar = { WxTopBar("详情", onBack = onBack, backgroundColor = wxTopBar(), titleColor = wxTextPrimary()) },
        bottomBar = {
            if (moment != null) Column {
                HorizontalDivider(color = mDivider())
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(mCardBg())
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                        placeholder = { Text(replyTo?.let { "回复 ${it.second}" } ?: "评论", color = mDim(), fontSize = 14.sp) },
                        maxLines = 3, shape = RoundedCornerShape(8.dp), colors = momentInputColors()
                    )
                    // The text is trimmed before sending, so "  hi " is sent as "hi". The input
                    // and reply target are cleared only when the callback reports ok, so a failed
                    // send keeps the typed text and the chosen reply target for another try.
                    TextButton(onClick = {
                        val s = text.trim(); if (s.isNotEmpty()) viewModel.addComment(moment, s, replyTo?.first ?: 0) { ok ->
                            if (ok) { text = ""; replyTo = null }
                        }
                    }, enabled = text.isNotBlank()) { Text("发送", color = MaterialTheme.colorScheme.primary) }
                }
            }
        },
        containerColor = mPageBg()
    ) { pad ->
        if (moment == null) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = mDim())
        } else Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
        ) {
            // onComment resets replyTo, so the next send is a plain comment with reply id 0, while
            // onCommentClick targets that comment's id and author name. Deleting the moment leaves
            // the screen through onBack only when the view model reports success.
            MomentCard(
                m = moment,
                onOpenUser = { m -> onOpenUser(m) },
                onLike = { viewModel.toggleLike(it) },
                onComment = { replyTo = null },
                onDeleteMoment = { viewModel.deleteMoment(it) { ok -> if (ok) onBack() } },
                onDeleteComment = { m, cid -> viewModel.deleteComment(m, cid) },
                onCommentClick = { _, c -> replyTo = c.id to c.name },
            )
            // The divider and spacer mark the end of the scrollable content.
            HorizontalDivider(color = mDivider())
            Spacer(Modifier.height(12.dp))
        }
    }
}
