/*
 * Draws the publish button inside a row and, on tap, sends the current draft to the view model.
 * Each tap reads the text, image list, video Uri, location and visibility from their shared states
 * at that moment, so edits made up to the click are included. The result callback either runs
 * onPublished or puts an error message into the hint state. While the view model reports
 * publishing, a small spinner replaces the label.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.model.MomentLocation
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.viewmodel.MomentsViewModel

internal class PublishButtonContent(
    private val canPublish: Boolean,
    private val viewModel: MomentsViewModel,
    private val context: Context,
    private val uris: SnapshotStateList<Uri>,
    private val textState: MutableState<String>,
    private val videoUriState: MutableState<Uri?>,
    private val locationState: MutableState<MomentLocation?>,
    private val visibilityState: MutableState<String>,
    private val onPublished: () -> Unit,
    private val hintState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val publishShape = RoundedCornerShape(6.dp)
        // A disabled button gets a grey background instead of the theme green. The same canPublish
        // flag also turns off the click handler below.
        val publishBg = if (canPublish) wxGreen else Color(0xFFCCCCCC)
        Box(
            modifier = Modifier
                .clip(publishShape)
                .background(publishBg)
                .clickable(enabled = canPublish) {
                    // uris.toList() passes a plain copy rather than the live snapshot list. A
                    // missing location becomes an empty string through orEmpty. A failure with a
                    // null error falls back to a fixed failure message.
                    viewModel.publish(
                        context = context,
                        text = getTextValue(textState),
                        uris = uris.toList(),
                        videoUri = getVideoUriValue(videoUriState),
                        locationJson = getLocationValue(locationState)?.encode().orEmpty(),
                        visibility = getVisibilityValue(visibilityState)
                    ) { ok, err ->
                        if (ok) onPublished() else setHintValue(hintState, err ?: "发布失败")
                    }
                }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            // The spinner and the label never show together: the label appears only while
            // publishing is false.
            if (viewModel.publishing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    "发布",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
