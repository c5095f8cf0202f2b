/*
 * Robolectric UI tests of moments: publishing with images and a place, likes, comments and
 * replies, a user's page that must not keep the previous user's moments, the unread badge, video
 * posts and deletion. In each test the app side is MomentsViewModel.instance with the token in
 * AuthManager, and the other user acts through ChatApiClient directly. Each test builds its
 * usernames from the last six digits of System.nanoTime(), so accounts from different tests don't
 * collide. The helpers idle the main looper while polling, because the view model's results are
 * delivered there.
 */
package com.pelneza.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.model.Moment
import com.pelneza.app.model.MomentImage
import com.pelneza.app.model.MomentLocation
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.DiscoverScreen
import com.pelneza.app.ui.screens.MomentDetailScreen
import com.pelneza.app.ui.screens.MomentsScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.MomentsViewModel
import com.pelneza.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** In each test the app (AuthManager, MomentsViewModel, the screens) plays one user; the other is played with ChatApiClient. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MomentsTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = MomentsViewModel.instance

    private fun register(name: String): Pair<String, Int> = runBlocking {
        StandInServer.ensureStarted()
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /** For the view model's state: the compose rule runs the main looper only when it syncs with the UI. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Whether the list holds the text somewhere (scrolling to it). */
    private fun inList(text: String) = runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    /**
     * Polls for up to 10 s and succeeds when the text can be scrolled into view inside the
     * scrollable list, or when it exists anywhere in the tree, such as a badge outside the list.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) { inList(text) || has(hasText(text)) }
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls to the first item before swiping down, so the gesture pulls at the top of the list
     * and does not just scroll it.
     */
    private fun pullToRefresh() = rule.onNode(hasScrollAction()).performScrollToIndex(0).performTouchInput { swipeDown() }

    @Test
    fun imagesAndLocationReachBThenBsLikeAndCommentAndAsReplyShowInAsDetail() {
        // The six-digit suffix makes this test's usernames differ from those of other tests that
        // use the same server data.
        val s = System.nanoTime().toString().takeLast(6)
        val (aTok, aId) = register("ma$s")
        val (bTok, _) = register("mb$s")
        AuthManager.chatToken = aTok
        // The newest moment B can already see, or 0 if B's feed is empty; the feed count below is
        // taken relative to this id, so only A's new moment counts.
        val seen = runBlocking { ChatApiClient.fetchMoments(bTok).first.firstOrNull()?.id ?: 0 }
        // Writes two 40x30 PNG files into the cache dir and hands their file URIs to publish as
        // the moment's images.
        val uris = (1..2).map { i ->
            File(app.cacheDir, "p$i.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
                .let { Uri.fromFile(it) }
        }
        var done: Boolean? = null
        // The callback only sets done, so waitFor can tell "not finished" (null) apart from the
        // result, which must then be true.
        vm.publish(app, "春天来了", uris, null, MomentLocation("人民公园", "南京西路", 31.23, 121.47).encode()) { ok, _ -> done = ok }
        waitFor { done != null }
        assertEquals(true, done)

        // B: one new moment, with both images and the place
        assertEquals(1, runBlocking { ChatApiClient.fetchMomentFeedCount(bTok, seen) })
        // Picks A's moment out of B's feed by user id, because the feed can also hold other users'
        // moments.
        val m = runBlocking { ChatApiClient.fetchMoments(bTok).first.first { it.userId == aId } }
        // Text, place name and photo count are compared in one list, so a failure shows all three
        // values; the count is turned into a string to fit the list.
        assertEquals(listOf("春天来了", "人民公园", "2"), listOf(m.plainText(), m.locationInfo()?.name, "${m.photos().size}"))
        val bComment = runBlocking {
            ChatApiClient.likeMoment(bTok, m.id, true)
            // single() throws unless exactly one comment comes back. That comment is B's, and its
            // id is what the reply's replyToId is checked against at the end.
            ChatApiClient.addMomentComment(bTok, m.id, "真好看").single()
        }

        // A refreshes and opens the detail: the like and B's comment; tapping the comment replies to it
        vm.refresh()
        waitFor { vm.findById(m.id)?.comments?.isNotEmpty() == true }
        rule.setContent { MomentDetailScreen(vm, m.id, onBack = {}) }
        // The like shows as a heart followed by the liker's name.
        rule.onNodeWithText("♡ mb$s").assertExists()
        // Once the place's map is cached it shows at once and pushes the comments below the fold
        rule.onNodeWithText("mb$s：真好看").performScrollTo().performClick()
        rule.onNodeWithText("回复 mb$s").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("谢谢")
        rule.onNodeWithText("发送").performClick()
        // Sending goes through the server, so this waits for the reply line in the form "replier
        // 回复 author：text"; the original comment must still be listed after it.
        waitText("ma$s 回复 mb$s：谢谢")
        rule.onNodeWithText("mb$s：真好看").assertExists()
        // Checked from B's side: the last comment stored on the moment must point back to B's
        // comment.
        assertEquals(bComment.id, runBlocking { ChatApiClient.fetchMoment(bTok, m.id).comments.last().replyToId })
    }

    @Test
    fun anotherUsersPageNeverShowsThePreviousUsersMoments() {
        val s = System.nanoTime().toString().takeLast(6)
        val (aTok, aId) = register("pa$s")
        val (_, cId) = register("pc$s")
        // Gives A's page one moment, so a stale list carried over to C's page would not be empty.
        runBlocking { ChatApiClient.publishMoment(aTok, ChatCrypto.encrypt("A的一天", 0), emptyList()) }
        AuthManager.chatToken = aTok
        vm.loadUser(aId, "pa$s", "")
        // Waits until the page belongs to A, has finished loading and is non-empty, so C's page
        // later starts from a filled list that must not leak into it.
        waitFor { vm.userOwnerId == aId && !vm.userLoading && vm.userFeed.isNotEmpty() }
        // A's page is reloaded and its answer is in before C's page opens; neither it nor the old list shows under C
        vm.loadUser(aId, "pa$s", "")
        // Thread.sleep does not run the main looper. Whatever the reload of A's page posts to the
        // main thread is therefore still queued when C's page is requested.
        Thread.sleep(1000)
        vm.loadUser(cId, "pc$s", "")
        // Checked once right after loadUser and again after idle() has run A's queued result; C's
        // page must stay empty both times and keep C's name.
        assertTrue(vm.userFeed.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.userFeed.isEmpty())
        assertEquals("pc$s", vm.userOwnerName)
    }

    @Test
    fun bSeesTheBadgeAVideoAsVideoADeletedMomentGoneAndOnlyAsMomentsOnAsPage() {
        val s = System.nanoTime().toString().takeLast(6)
        val (aTok, aId) = register("va$s")
        val (bTok, bId) = register("vb$s")
        AuthManager.chatToken = bTok
        AuthManager.chatUserId = bId
        // B's own moment counts as already seen. A then posts two moments, the one to delete and
        // the video, so the test expects the Discover badge to read "2".
        AuthManager.lastSeenMomentId = runBlocking { ChatApiClient.publishMoment(bTok, ChatCrypto.encrypt("B的日常", 0), emptyList()).id }
        val gone = runBlocking {
            // The video and its thumbnail are uploaded as encrypted bytes with the types "video"
            // and "image". The moment that uses them has empty text and a 5-second duration, which
            // shows as "0:05" below.
            val video = ChatApiClient.uploadMomentImage(aTok, ChatCrypto.encryptBytes(ByteArray(64) { it.toByte() }, 0), "video")
            val thumb = ChatApiClient.uploadMomentImage(aTok, ChatCrypto.encryptBytes(ByteArray(16), 0), "image")
            val gone = ChatApiClient.publishMoment(aTok, ChatCrypto.encrypt("这条要删", 0), emptyList())
            ChatApiClient.publishMoment(aTok, "", listOf(MomentImage(video, type = "video", duration = 5, thumb = thumb)))
            gone
        }

        // Compose state picks the screen: Discover first, the feed once its entry is clicked, and
        // a user page once a name in the feed is opened through onOpenUser.
        var feedOpen by mutableStateOf(false)
        var user by mutableStateOf<Moment?>(null)
        rule.setContent {
            when {
                user != null -> MomentsScreen(vm, userId = user!!.userId, userName = user!!.name, onBack = {})
                feedOpen -> MomentsScreen(vm, onBack = {}, onOpenUser = { user = it })
                else -> DiscoverScreen({}, { feedOpen = true }, {}, {}, {})
            }
        }
        // The badge for A's two new moments is shown on Discover, before the feed is opened.
        waitText("2")
        // substring = true matches the entry even when its node text holds more than this label.
        rule.onNodeWithText("朋友圈", substring = true).performClick()
        // Refreshing makes the feed fetch now, instead of relying on what the shared view model
        // loaded earlier.
        pullToRefresh()
        waitText("这条要删")
        waitText("0:05")
        // The video post is recognised by its duration label and the play content description.
        assertTrue(has(hasContentDescription("播放视频")))
        waitText("B的日常")

        runBlocking { ChatApiClient.deleteMoment(aTok, gone.id) }
        pullToRefresh()
        // Waits on the view model's feed first, so the list check below does not run against the
        // list from before the delete.
        waitFor { vm.feed.none { it.id == gone.id } }
        assertFalse(inList("这条要删"))

        waitText("va$s")
        // A's name appears on several nodes; clicking the first one opens A's page.
        rule.onAllNodesWithText("va$s")[0].performClick()
        waitFor { vm.userOwnerId == aId && !vm.userLoading }
        assertTrue(has(hasContentDescription("播放视频")))
        // B's moment was in the general feed, but A's page must show only A's moments, the video
        // among them.
        assertFalse(inList("B的日常"))
    }
}
