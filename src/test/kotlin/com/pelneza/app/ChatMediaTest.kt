/*
 * Exercises chat media features one component at a time, under Robolectric's native graphics mode,
 * so the image editor's output bitmaps hold real pixels that can be read back. Each test composes
 * one piece: the image editor, the location picker, the map chooser or the link card. It then taps
 * or swipes, and checks the value handed to a callback, the intent the app started or the text
 * shown. The last test calls the view model's bytesFromUri directly. The location and link tests
 * make sure the server is running first, and the location test also registers a user so its API
 * calls carry a token.
 */
package com.pelneza.app

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.LinkCard
import com.pelneza.app.ui.screens.ImageEditorScreen
import com.pelneza.app.ui.screens.LocationPickerDialog
import com.pelneza.app.ui.screens.LocationPoint
import com.pelneza.app.ui.screens.MapChooserDialog
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.app.viewmodel.bytesFromUri
import com.pelneza.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Counts how often a pixel differs from its right neighbour along row y, for x from "from" to
     * to-1. On untouched 1-pixel stripes every pair differs, so the span 50..110 gives 60.
     */
    private fun transitions(b: Bitmap, y: Int, from: Int, to: Int) = (from until to).count { b.getPixel(it, y) != b.getPixel(it + 1, y) }

    @Test
    fun editorMosaicsAndCropsTheImageAndHandsTheResultToOnDone() {
        // 1-pixel black/white stripes: every neighbour differs until the mosaic covers them with blocks.
        val src = Bitmap.createBitmap(IntArray(200 * 100) { if (it % 2 == 0) -0x1000000 else -1 }, 200, 100, Bitmap.Config.ARGB_8888)
        var result: Bitmap? = null
        // The trailing lambda stores the bitmap handed over when the editor finishes; the second
        // argument is left empty.
        rule.setContent { ImageEditorScreen(src, {}) { result = it } }
        rule.onNodeWithText("马赛克").performClick()
        rule.onNodeWithContentDescription("图片").performTouchInput {
            // The stroke runs along the image's middle row, from a quarter to three quarters of
            // its width.
            swipe(Offset(width * 0.25f, height / 2f), Offset(width * 0.75f, height / 2f), 300)
        }
        // Crop mode, then confirm the default rect, then finish, which hands the edited bitmap
        // over.
        rule.onNodeWithText("裁剪").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("完成").performClick()
        rule.waitUntil(5_000) { result != null }
        val out = result!!
        // The default crop keeps the centred 80%: 160x80, the image's row 50 becoming row 40.
        assertEquals(160 to 80, out.width to out.height)
        // Output row 40 is the stroked centre row, so columns 50 to 109 show under 10 changes
        // there. Row 3 is away from the stroke and keeps more than 50 of its 60 stripe changes.
        assertTrue(transitions(out, 40, 50, 110) < 10)
        assertTrue(transitions(out, 3, 50, 110) > 50)
    }

    @Test
    fun cropRectDraggedAgainstTheBorderKeepsItsSize() {
        // Each pixel's blue channel is its column.
        val src = Bitmap.createBitmap(IntArray(200 * 100) { -0x1000000 or (it % 200) }, 200, 100, Bitmap.Config.ARGB_8888)
        var result: Bitmap? = null
        rule.setContent { ImageEditorScreen(src, {}) { result = it } }
        rule.onNodeWithText("裁剪").performClick()
        // A drag from the centre to 95% of the width would push the rect past the right border. It
        // must stop there and keep its 160x80 size instead of shrinking.
        rule.onNodeWithContentDescription("图片").performTouchInput { swipe(center, Offset(width * 0.95f, height / 2f), 300) }
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("完成").performClick()
        rule.waitUntil(5_000) { result != null }
        // The centred 160x80 rect, moved right, stops at the border: columns 40 to 199.
        assertEquals(160 to 80, result!!.width to result!!.height)
        // The first output pixel's blue value is its source column: 40, which is 200 - 160.
        assertEquals(40, result!!.getPixel(0, 0) and 0xFF)
    }

    @Test
    fun locationPickerListsNearbyPlacesForTheFixAndReturnsTheChosenOne() {
        StandInServer.ensureStarted()
        // Registers a user, so the picker's nearby-places request carries a token.
        AuthManager.chatToken = runBlocking {
            ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", "media_loc_user").put("password", "pw123456"))
        }.getString("token")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The shadowed GPS provider is enabled and given a last-known location stamped with the
        // current time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9; longitude = 116.4; time = System.currentTimeMillis()
        })
        var picked: LocationPoint? = null
        rule.setContent { LocationPickerDialog(false, {}) { picked = it } }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("附近地点 1（", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the list to the third result before clicking it, since it may lie outside the
        // list's visible part.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("附近地点 3（", substring = true))
        rule.onNode(hasText("附近地点 3（", substring = true)).performClick()
        rule.onNodeWithText("发送").performClick()
        val p = picked!!
        // The callback gets the place chosen when sending; its name starts with the list label's
        // text.
        assertTrue(p.name, p.name.startsWith("附近地点 3（"))
        // The fix is converted to GCJ-02 before the lookup, which moves it by a few hundred metres here.
        assertTrue(p.lat in 39.9..39.91 && p.lng in 116.4..116.42)
    }

    @Test
    fun mapChooserOpensInstalledMapAppsAndTheWebMap() {
        // Only one map package is marked installed, so the option for an app that is not installed
        // must be absent.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        rule.setContent { MapChooserDialog(39.9, 116.4, "天安门", "东城区", false) {} }
        assertTrue(rule.onAllNodesWithText("百度地图").fetchSemanticsNodes().isEmpty())
        rule.onAllNodesWithText("查看")[0].performClick()
        // The first view button opens the installed app with a URI carrying the percent-encoded
        // place name, the latitude and the longitude. nextStartedActivity takes the recorded
        // intent off the queue.
        assertEquals("androidamap://viewMap?sourceApplication=com.pelneza.app&poiname=%E5%A4%A9%E5%AE%89%E9%97%A8&lat=39.9&lon=116.4&dev=0",
            shadowOf(app).nextStartedActivity.dataString)
        rule.onAllNodesWithText("导航")[1].performClick()
        // The second navigate button opens the web map. Its "to" puts longitude before latitude
        // and the name after them.
        assertEquals("https://uri.amap.com/navigation?to=116.4,39.9,%E5%A4%A9%E5%AE%89%E9%97%A8&mode=car&coordinate=gaode&callnative=0",
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun linkCardResolvesAVideoPageThroughTheResolver() {
        StandInServer.ensureStarted()
        rule.setContent { LinkCard("看这个 https://www.bilibili.com/video/BV1ab", Color.White, Color.Black, Color.Gray) }
        // The link inside the message text is resolved through the server. The card then shows the
        // host with the video id, and the host with a video label.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("www.bilibili.com BV1ab").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("www.bilibili.com · 视频").assertExists()
    }

    @Test
    fun aPickedVideoThatNoLongerOpensIsReadFromTheMediaLibraryByItsName() {
        val clip = "视频片段".toByteArray()
        // A unique name keeps entries from earlier runs from matching.
        val name = "clip${System.nanoTime()}.mp4"
        val item = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name); put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        })!!
        app.contentResolver.openOutputStream(item)!!.use { it.write(clip) }
        // the file was moved after it was picked; the media library still has it under its name
        val picked = Uri.fromFile(File(app.cacheDir, name))
        assertArrayEquals(clip, ChatViewModel.instance.bytesFromUri(app, picked))
    }
}
