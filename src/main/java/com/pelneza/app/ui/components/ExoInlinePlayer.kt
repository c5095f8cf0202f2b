/*
 * Plays a video full screen through one ExoPlayer drawn in a PlayerView, with its own overlay
 * controls. Remembered Compose states tie the parts together: the player listener, the position
 * poll started when isPlaying turns true, and the top and bottom bars all read or write them.
 * seeking and seekValue hold the slider during a drag. Two DisposableEffects hide the system bars,
 * allow sensor rotation and keep the screen on, and pass the saved orientation, insets controller
 * and window to the objects they return.
 */
package com.pelneza.app.ui.components

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 全屏内嵌播放器：DASH 分离音轨时合并播放，满屏/适应切换，进度条，常亮，沉浸式可横屏。 */
@Composable
fun ExoInlinePlayer(
    url: String,
    title: String,
    referer: String? = null,
    audioUrl: String? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Unwraps the ContextWrapper chain to the hosting Activity; when none is found, activity is
    // null and the window and orientation steps below do nothing.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    }
    val scope = rememberCoroutineScope()
    val isPlaying = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Holds the running position poll so the LaunchedEffect below can avoid starting a second one;
    // the same state also goes to the listener and the disposable.
    val pollJob = remember { mutableStateOf<Job?>(null) }
    val seeking = remember { mutableStateOf(false) }
    val seekValue = remember { mutableFloatStateOf(0f) }
    val controlsVisible = remember { mutableStateOf(true) }
    val fillScreen = remember { mutableStateOf(false) }

    // Built once with no remember keys, so later changes to url, referer or audioUrl do not
    // rebuild the player.
    val player = remember {
        // Redirects between http and https are followed, and the Referer header is sent only when
        // referer is non-blank.
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(if (referer.isNullOrBlank()) emptyMap() else mapOf("Referer" to referer))
        val factory = DefaultMediaSourceFactory(http)
        val video = factory.createMediaSource(MediaItem.fromUri(url))
        // With audioUrl set, the video and audio sources are merged so they play as one timeline.
        val source = if (audioUrl.isNullOrBlank()) video
            else MergingMediaSource(video, factory.createMediaSource(MediaItem.fromUri(audioUrl)))
        ExoPlayer.Builder(context).build().apply {
            setMediaSource(source)
            prepare()
            // Starts playing as soon as it is ready, which matches the initial isPlaying value of
            // true.
            playWhenReady = true
        }
    }
    // The built-in controller is off because the overlay rows below supply the controls.
    val playerView = remember { PlayerView(context).apply { useController = false; this.player = player } }

    DisposableEffect(player) {
        player.addListener(ExoPlayerListener(isLoading, durationMs, player, isPlaying, pollJob, errorText))
        // Only an Activity window gets an insets controller; the bars are hidden, and a swipe
        // shows them briefly.
        val insetsController = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        // Saved before the switch to sensor rotation and passed to PlayerDisposable along with the
        // player, poll job and insets controller.
        val originalOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        PlayerDisposable(pollJob, player, insetsController, activity, originalOrientation)
    }
    DisposableEffect(activity) {
        // Keeps the screen on while shown; the window is handed to WindowFlagClearer, which this
        // effect returns.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagClearer(activity?.window)
    }
    LaunchedEffect(isPlaying.value) {
        // Reruns whenever isPlaying changes. The isActive check stops a second poll from starting
        // while one is still running, and a pause does not cancel the poll here.
        if (isPlaying.value && pollJob.value?.isActive != true) {
            pollJob.value = scope.launch { pollPlaybackPosition(positionMs, player) }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The update block reads fillScreen, so toggling it recomposes into ZOOM, which crops to
        // fill, or FIT, which letterboxes; the click shows no ripple.
        AndroidView(
            factory = PlayerViewFactory(playerView),
            modifier = Modifier.fillMaxSize().clickable(
                remember { MutableInteractionSource() }, null, onClick = ToggleControlsAction(controlsVisible)
            ),
            update = {
                it.resizeMode = if (fillScreen.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
        )
        // The spinner hides once an error text is set, so the message is not covered.
        if (isLoading.value && errorText.value == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(40.dp), color = Color.White)
        }
        errorText.value?.let {
            Text(it, Modifier.align(Alignment.Center).padding(24.dp), color = Color.White, fontSize = 14.sp)
        }
        // Both bars show or hide together with controlsVisible.
        if (controlsVisible.value) {
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0x66000000))
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Close, "关闭", Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = DismissAction(onDismiss)).padding(6.dp).size(22.dp), tint = Color.White)
                Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = Color.White, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x33FFFFFF))
                    .clickable(onClick = ToggleFillScreenAction(fillScreen))) { FillScreenLabel(fillScreen)() }
            }
            Row(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0x66000000))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = PlayPauseAction(player, isPlaying))) {
                    PlayPauseIcon(isPlaying)()
                }
                val duration = durationMs.longValue
                // While dragging, the slider shows seekValue; otherwise it shows position over
                // duration clamped to 0..1, so 30_000 of 120_000 ms gives 0.25. A duration of 0 or
                // less gives 0 instead of an infinite or NaN fraction.
                Slider(
                    value = if (seeking.value) seekValue.floatValue
                        else if (duration > 0) (positionMs.longValue.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    onValueChange = SeekChangeAction(seeking, seekValue),
                    onValueChangeFinished = SeekCommitAction(player, durationMs, seekValue, seeking),
                    modifier = Modifier.weight(1f),
                )
                Text("${formatMs(positionMs.longValue)} / ${formatMs(duration)}", Modifier.padding(horizontal = 8.dp),
                    color = Color.White, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours: 125_000 ms gives "2:05" and 3_725_000 ms gives "62:05".
 */
private fun formatMs(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
