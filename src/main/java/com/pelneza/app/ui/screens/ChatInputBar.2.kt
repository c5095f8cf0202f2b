package com.pelneza.app.ui.screens

import android.media.MediaRecorder
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun readBarWidth(state: MutableIntState): Int = state.intValue

// Stops the active voice recording and hands the recorded file off to be saved on the IO dispatcher.
private fun stopRecording(
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    startTime: MutableState<Long>,
    voiceFile: MutableState<File?>,
    vm: ChatViewModel,
    recordError: MutableState<String>
) {
    // Both flags are cleared before the recorder check, so they reset even when no recorder is
    // held and the function returns early.
    setIsRecording(isRecording, false)
    setIsLocked(isLocked, false)
    val r = getRecorder(recorder) ?: return
    // Whole seconds, truncated, never below 1: 2500 ms gives 2, 400 ms gives 0 and is raised to 1.
    val duration = ((System.currentTimeMillis() - getStartTime(startTime)) / 1000).toInt()
        .coerceAtLeast(1)
    setRecorder(recorder, null)
    val vf = getVoiceFile(voiceFile)
    setVoiceFile(voiceFile, null)
    scope.launch {
        // Uses the local r and vf captured above, since the shared state was already set to null
        // before this coroutine runs.
        withContext(Dispatchers.IO) { saveVoiceRecording(r, vf, vm, duration, recordError) }
    }
}

@Composable
fun EmojiPanel(onEmojiClick: (String) -> Unit, darkMode: Boolean) {
    val emojis = listOf(
        "😀","😁","😂","🤣","😊","😍","🥰","😘","😜","🤪",
        "😎","🤩","🥳","😢","😭","😤","😡","🤯","😱","😨",
        "😴","🤔","🙄","😏","👍","👎","👏","🙏","💪","🤝",
        "👌","✌️","❤️","💔","💯","🔥","🎉","🎊","✨","⭐",
        "🌹","🌺","🍀","🎁","💰","💎","🚀","🌈"
    )
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        emojis.chunked(8).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { emoji ->
                    Text(emoji, modifier = Modifier.weight(1f)
                        .clickable { onEmojiClick(emoji) }.padding(vertical = 6.dp),
                        fontSize = 26.sp, textAlign = TextAlign.Center)
                }
                // Fills a short last row with empty cells so its emojis keep full-row widths. The
                // 48 emojis make six full rows, so this adds nothing now.
                repeat(8 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
