/*
 * Shows a shake-to-match screen that picks a random friend from the view model when the phone is
 * shaken or the bottom button is tapped. Both triggers call doMatch, which guards on the shaking
 * flag, wobbles the offset Animatable left and right, and then sets either matched or emptyHint.
 * The offset value moves the vibration icon sideways, while matched and emptyHint decide whether
 * the friend card or the no-friends hint is drawn. The accelerometer listener is registered when
 * the screen enters composition and removed when it leaves.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

@Composable
fun ShakeScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenFriend: (Friend) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Horizontal shift of the vibration icon, read as dp further down; it rests at 0 and swings
    // between -16 and 16 while a round runs.
    val offset = remember { Animatable(0f) }
    var matched by remember { mutableStateOf<Friend?>(null) }
    // Kept as a MutableState and read through .value so doMatch can use it as a lock that turns
    // away new triggers until the current round finishes.
    val shaking = remember { mutableStateOf(false) }
    var emptyHint by remember { mutableStateOf(false) }

    // Runs seven 60 ms tweens, three left-right pairs and a return to centre, for about 420 ms in
    // total, and only then chooses a result.
    fun doMatch() {
        if (shaking.value) return
        shaking.value = true
        scope.launch {
            repeat(3) {
                offset.animateTo(-16f, tween(60))
                offset.animateTo(16f, tween(60))
            }
            offset.animateTo(0f, tween(60))

            // The friend list is read after the animation, so it reflects any change made while
            // the icon was shaking.
            val list = viewModel.friends
            if (list.isEmpty()) {
                emptyHint = true
                matched = null
            } else {
                // random() draws with equal chance each time, so the same friend can come up in
                // consecutive rounds.
                matched = list.random()
                emptyHint = false
            }
            shaking.value = false
        }
    }

    // 监听真实摇一摇（加速度峰值）
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Local to this effect, so the cooldown starts again from zero each time the screen
        // re-enters composition.
        var lastTrigger = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null) return
                val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
                // Subtracts gravity from the vector magnitude, so a phone at rest reads about 0.
                // For example, (20, 10, 5) gives sqrt(525) ≈ 22.91, and 22.91 - 9.81 ≈ 13.1, which
                // passes the threshold on the next lines. By contrast, (15, 10, 5) gives 18.71 -
                // 9.81 ≈ 8.9, which does not.
                val acceleration = sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH
                val now = System.currentTimeMillis()
                // The magnitude can never be negative, so the result below gravity bottoms out
                // near -9.81. Only peaks above roughly 22.8 m/s² can therefore exceed 13.
                val force = abs(acceleration)
                // A 1500 ms gap between sensor triggers keeps one shake from firing many events.
                // Separately, doMatch's shaking check covers the animation time.
                if (force > 13f && now - lastTrigger > 1500) {
                    lastTrigger = now
                    doMatch()
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without a sensor manager or accelerometer, no listener is registered and only the button
        // can start a round.
        if (sm != null && sensor != null) {
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sm?.unregisterListener(listener) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.ArrowBack,
                "返回",
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onBack() }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .size(24.dp),
                tint = Color.White,
            )
            Spacer(Modifier.weight(1f))
            Text("摇一摇", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // Balances the back icon's 40 dp width (24 dp plus 8 dp padding on each side), so the
            // title sits in the true centre.
            Spacer(Modifier.width(40.dp))
        }
        Spacer(Modifier.weight(1f))

        // Reading offset.value here recomposes the box on every animation frame, and that is what
        // makes the icon visibly shake.
        Box(
            Modifier
                .fillMaxWidth()
                .offset(x = offset.value.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Vibration,
                null,
                Modifier.size(88.dp),
                tint = Color(0xFF8A8A8A),
            )
        }
        Spacer(Modifier.height(20.dp))
        // The caption depends only on matched, so after a round that finds no friends it shows the
        // prompt again.
        Text(
            if (matched == null) "摇动手机，匹配一位好友" else "摇到一位好友",
            Modifier.fillMaxWidth(),
            color = Color(0xFFB0B0B0),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(26.dp))

        // Copies the delegated state into a local val so it can be smart-cast to non-null, and the
        // click handler captures this same friend.
        val m = matched
        if (m != null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF262626))
                    .padding(vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AvatarImage(m.avatar, m.displayName, 64.dp)
                Spacer(Modifier.height(10.dp))
                Text(m.displayName, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text("微信号：${m.username}", color = Color(0xFF9A9A9A), fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                Text(
                    "打招呼",
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(wxGreen)
                        .clickable { onOpenFriend(m) }
                        .padding(horizontal = 26.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        }
        // doMatch sets this and matched as opposites, so after a round either the card or this
        // hint is shown, never both.
        if (emptyHint) {
            Spacer(Modifier.height(16.dp))
            Text("还没有好友，先去添加朋友吧", Modifier.fillMaxWidth(),
                color = Color(0xFFFF9A9A), fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Calls the same doMatch as the sensor, so a tap during the animation is ignored too.
            Text(
                "摇一摇",
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0x33FFFFFF))
                    .clickable { doMatch() }
                    .padding(horizontal = 26.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(40.dp))
    }
}
