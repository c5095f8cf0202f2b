/*
 * Shows one game full screen: it finds the game's manifest entry, has the repository prepare its
 * files off the main thread, then opens the local entry file in a WebView. The state fields (game,
 * status, error, entryPath) drive which of three views fills the content area, and bumping
 * reloadTick reruns the whole load. GameWebView builds a fresh WebView whenever the entry path or
 * room id changes and tears the old one down when it leaves composition.
 */
package com.pelneza.app.ui.screens

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.util.GameInfo
import com.pelneza.app.util.GameRepository
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 游戏页：准备资源包后用 WebView 全屏打开入口文件；失败时可点重试。
 */
@Composable
fun GamePlayScreen(
    gameId: String,
    roomId: Long = 0L,        // >0 时页面加载完成后自动进入该房间
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    var game by remember { mutableStateOf<GameInfo?>(null) }
    var entryPath by remember { mutableStateOf<String?>(null) }   // 入口文件绝对路径
    var status by remember { mutableStateOf("正在准备游戏…") }
    var error by remember { mutableStateOf<String?>(null) }
    // This is a key of the LaunchedEffect below, so any change cancels a running load and starts a
    // new one.
    var reloadTick by remember { mutableStateOf(0) }              // +1 时重新走加载流程

    // remember(onBack) keeps one lambda instance until onBack changes, so the title-bar button and
    // the system back press share the same exit path.
    val exitGame: () -> Unit = remember(onBack) { { onBack() } }

    // The system back press always leaves the screen; it never steps back through the WebView's
    // page history.
    BackHandler { exitGame() }

    LaunchedEffect(gameId, reloadTick) {
        // Clearing entryPath first removes the GameWebView during a reload, which disposes the old
        // WebView before a new one is built.
        error = null; entryPath = null; status = "正在准备游戏…"
        // Any Exception from the steps below ends up as the error text; an exception with a null
        // message shows 加载失败.
        try {
            val list = GameRepository.fetchManifest(ctx)
            // The cached manifest is tried only when the fetched list lacks this id; if
            // fetchManifest itself throws, the catch runs and the cache is not read.
            val g = list.firstOrNull { it.id == gameId }
                ?: GameRepository.readManifestCache(ctx).firstOrNull { it.id == gameId }
                ?: throw Exception("未找到游戏：$gameId")
            game = g
            // isInstalled is checked before ensureGameFiles, so the text describes the work about
            // to happen.
            status = if (GameRepository.isInstalled(ctx, g)) "正在启动…" else "首次运行，正在下载资源包…"
            // ensureGameFiles runs on the IO dispatcher, and the absolute path of the File it
            // returns becomes the entry path.
            val f = withContext(Dispatchers.IO) { GameRepository.ensureGameFiles(ctx, g) }
            entryPath = f.absolutePath
        } catch (e: Exception) { error = e.message ?: "加载失败" }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF2F2F2))) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF2E2E2E)).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = exitGame) { Text("‹", color = Color.White, fontSize = 22.sp) }
            Text(game?.name ?: "游戏", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // entryPath is set only as the last step of a successful load, so this button appears
            // only while the game is on screen.
            if (entryPath != null) {
                TextButton(onClick = { reloadTick++ }) { Text("重载", color = Color(0xFFCDD6F4)) }
            }
        }
        // 内容区
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // error is tested first, so a failure shows the retry view even though entryPath is
            // also null then.
            when {
                error != null -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("加载失败", color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // The delegated var cannot be smart-cast, hence the elvis even though
                        // error is non-null here.
                        Text(error ?: "", color = Color(0xFF888888), fontSize = 13.sp)
                        Spacer(Modifier.height(16.dp))
                        TextButton(onClick = { reloadTick++ }) { Text("点此重试", color = wxGreen) }
                    }
                }
                // The else branch below is reached only when both error and entryPath are non-null
                // checks have passed, which the entryPath!! relies on.
                entryPath == null -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(36.dp), color = wxGreen)
                        Spacer(Modifier.height(12.dp))
                        Text(status, color = Color(0xFF666666), fontSize = 13.sp)
                    }
                }
                else -> GameWebView(entryPath!!, roomId, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
@SuppressLint("SetJavaScriptEnabled")
private fun GameWebView(entryPath: String, roomId: Long = 0L, modifier: Modifier = Modifier) {
    // Holds the current WebView so the dispose block can reach it; the holder object lives across
    // recompositions.
    val webRef = remember { AtomicReference<WebView?>(null) }
    // update is empty, so a new entryPath or roomId reaches the page only because key() discards
    // the old AndroidView and runs the factory again.
    key(entryPath, roomId) {
        AndroidView(
            modifier = modifier,
            factory = { c ->
                WebView(c).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = true
                        allowFileAccessFromFileURLs = false
                        // Lets game audio start without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        // Pages are read from the files rather than from the cache, so files
                        // replaced on disk appear after a reload.
                        cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                    }
                    webViewClient = object : WebViewClient() {
                        // 只允许 file:// 与 about: 在 WebView 内加载，其余跳转一律拦截
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val u = request.url.toString()
                            return !u.startsWith("file://") && !u.startsWith("about:")
                        }
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            return !url.startsWith("file://") && !url.startsWith("about:")
                        }
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            // 进房间模式：页面加载完成后稍等片刻，直接进入指定房间
                            if (roomId > 0L) {
                                view.postDelayed({
                                    try {
                                        view.evaluateJavascript(
                                            "window.__pelnezaEnterRoom && window.__pelnezaEnterRoom($roomId)",
                                            null
                                        )
                                    } catch (_: Exception) {}
                                }, 400)
                            }
                        }
                    }
                    webChromeClient = WebChromeClient()
                    // Pages in this WebView can call the GameBridge object through the global name
                    // PELNEZA.
                    addJavascriptInterface(GameBridge(this), "PELNEZA")
                    loadUrl("file://$entryPath")
                    webRef.set(this)
                }
            },
            update = { }
        )
    }
    // These keys match the key() block, so teardown runs when either value changes and when the
    // screen leaves composition. It stops loading, blanks the page, drops the bridge and then
    // destroys the view, ignores any exception, and clears the holder.
    DisposableEffect(entryPath, roomId) {
        onDispose { try { webRef.get()?.let { it.stopLoading(); it.loadUrl("about:blank"); it.removeJavascriptInterface("PELNEZA"); it.destroy() } } catch (_: Exception) {}; webRef.set(null) }
    }
}
