package com.pelneza.app

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CancellationException
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives the app's Compose windows through their semantics, without a compose test rule: the rule's test
 * dispatcher resumes the app's coroutines on worker threads after withContext(IO), where a device resumes them on the
 * main thread, so a login's navigation would run off the main thread.
 */
object DeviceScreen {
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each root is measured and laid out first, as the rule does: Robolectric's own layout pass can leave a lazy list's new items unplaced.
     * The topmost window comes first, as a finger reaches a dialog before the page under it (a dialog's 视频通话 over the panel's).
     */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.asReversed().flatMap(::roots)
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Nodes showing [text], those that show exactly it first. */
    private fun find(text: String) = nodes().filter { node -> node.texts().any { text in it } }.sortedByDescending { text in it.texts() }

    /**
     * Called before a test's activity starts. Compose's main-thread dispatcher is made once per JVM, but Robolectric
     * gives each test a new Choreographer and empties the main looper, so a frame or task that the dispatcher had asked
     * for in an earlier test never comes and it would wait for it forever: it is pointed at this test's Choreographer
     * and asks again when it is next given work.
     * Infinite operations (infinite animations, a popup polling its anchor's place every frame) are cancelled in the
     * window recomposer, as the compose test rule does and as a phone with "animator duration scale: off" stops them:
     * Robolectric's choreographer moves the clock on by one frame for every frame asked for, so one [idle] ran through
     * their frames without end and the clock far ahead (a call's 60 s ring timeout within a few idles). Popups and
     * dialogs compose under the window recomposer and are covered too.
     */
    @OptIn(InternalComposeUiApi::class)
    fun reset() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(field: String, value: Any) = AndroidUiDispatcher::class.java.getDeclaredField(field).apply { isAccessible = true }.set(main, value)
        set("choreographer", Choreographer.getInstance())
        set("scheduledTrampolineDispatch", false)
        set("scheduledFrameDispatch", false)
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory { it.createLifecycleAwareWindowRecomposer(noInfiniteAnimations) })
    }

    private val noInfiniteAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("infinite animations are off")
    }

    /** Runs the main looper for [ms] of its clock: messages, frames and animations. */
    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun has(text: String) = find(text).isNotEmpty()

    fun waitFor(timeoutMs: Long = 20_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "$what not met; on screen:\n${dump()}" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(timeoutMs, "\"$text\"") { has(text) }

    /** Taps a clickable node that shows [text] (a row or button merges the texts inside it). */
    fun click(text: String) {
        waitFor(what = "clickable \"$text\"") { find(text).any { SemanticsActions.OnClick in it.config } }
        find(text).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Long-presses a node that shows [text] and has a long-press action (a message bubble, a chat or contact row). */
    fun longClick(text: String) {
        waitFor(what = "long-clickable \"$text\"") { find(text).any { SemanticsActions.OnLongClick in it.config } }
        find(text).first { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitFor(what = "field \"$label\"") { find(label).any { SemanticsActions.SetText in it.config } }
        find(label).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun dump(): String = nodes().map { it.texts() }.filter { it.isNotEmpty() }.joinToString("\n") { it.joinToString(" | ") }
}
