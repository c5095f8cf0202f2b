/*
 * Hosts the app's single Compose screen. The activity initialises auth, the chat view model and
 * the notification channel, then gives MainNavHost a state holder for the group id that a
 * notification tap carried. MainNavHost picks login or chat as its start, connects chat once per
 * login, opens the pending conversation, and routes the call managers' permission requests to
 * system launchers. The message banner and the call overlays sit above the navigation graph in one
 * Box. The activity reports foreground and background to ChatViewModel from onStart and onStop.
 */
package com.pelneza.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.network.WsConnectionHolder
import com.pelneza.app.ui.components.ChatBanner
import com.pelneza.app.ui.navigation.ChatNavGraph
import com.pelneza.app.ui.navigation.Screen
import com.pelneza.app.ui.screens.CallScreen
import com.pelneza.app.ui.screens.GroupCallScreen
import com.pelneza.app.ui.screens.LoginScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.lightBackgroundStart
import com.pelneza.app.ui.theme.lightCardBackground
import com.pelneza.app.ui.theme.lightGoldPrimary
import com.pelneza.app.ui.theme.wxDarkBg
import com.pelneza.app.ui.theme.wxDarkCard
import com.pelneza.app.ui.theme.wxDarkTextPrimary
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.util.ChatNotifier
import com.pelneza.app.viewmodel.ChatViewModel

class MainActivity : ComponentActivity() {

    /**
     * The lazy delegate resolves the view model once per activity, and setAppContext in onCreate
     * is its first use; the same reference is then passed into composition.
     */
    private val chatViewModel by lazy { ChatViewModel.getInstance() }

    /** 通知点击带来的群 id（chat_group_id），MainNavHost 打开该聊天后清零。 */
    private val pendingChatGroupId = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LotteryApp.onCreate does this too; here it runs before the chatToken check below reads
        // AuthManager.
        AuthManager.init(this)

        // 传入 context，供 ChatViewModel 读取 token、creds
        chatViewModel.setAppContext(this)
        
        // 创建通知渠道
        ChatNotifier.createChannel(this)
        
        // 复用登录 token 作为 chatToken
        if (AuthManager.chatToken.isNullOrBlank() && !AuthManager.token.isNullOrBlank()) {
            // For example, with chatToken blank and token set, the chat token becomes the login
            // token; a chatToken that is already present is left unchanged.
            AuthManager.chatToken = AuthManager.token
        }

        // Android 13+ 请求通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 there is no runtime notification permission, so the check is skipped;
            // on newer versions the dialog is requested only when the permission is not yet
            // granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
            }
        }

        // A launch with no intent, or with no chat_group_id extra, yields 0, which MainNavHost
        // treats as nothing to open.
        pendingChatGroupId.value = intent?.getIntExtra("chat_group_id", 0) ?: 0
        setContent {
            LotteryAppTheme {
                MainNavHost(chatViewModel = chatViewModel, pendingChatGroupId = pendingChatGroupId)
            }
        }
    }

    // singleTop: a notification tap on the running app arrives here. A call notification
    // (incoming_call) only brings the app forward: the call overlay follows the call state.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest tap. A tap without chat_group_id
        // writes 0 and so clears any id still waiting.
        setIntent(intent)
        pendingChatGroupId.value = intent.getIntExtra("chat_group_id", 0)
    }

    override fun onStart() {
        super.onStart()
        // The flag is set on every start and cleared on every stop, so it follows the activity's
        // visibility rather than the life of the process.
        ChatViewModel.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        ChatViewModel.setAppForeground(false)
    }
}

/**
 * 应用自定义主题
 * - 根据当前主题设置切换浅色/深色模式
 * - 浅色模式：微光金色主题
 * - 深色模式：WeChat风格暗色主题
 */
@Composable
fun LotteryAppTheme(content: @Composable () -> Unit) {
    // The scheme is chosen during composition, so a change in the dark-theme setting picks again
    // on recomposition.
    val darkTheme = isInDarkTheme()
    val colorScheme =
        if (darkTheme) {
            darkColorScheme(
                primary = wxGreen,
                onPrimary = Color.White,
                background = wxDarkBg,
                onBackground = wxDarkTextPrimary,
                surface = wxDarkCard,
                onSurface = wxDarkTextPrimary
            )
        } else {
            lightColorScheme(
                primary = lightGoldPrimary,
                onPrimary = Color.White,
                background = lightBackgroundStart,
                onBackground = wxTextPrimary,
                surface = lightCardBackground,
                onSurface = wxTextPrimary
            )
        }
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}

/**
 * 主导航宿主 — 聊天APP的核心路由中枢
 * 
 * 职责：
 * 1. 判断初始登录状态（已登录→直接进聊天页，未登录→进登录页）
 * 2. 声明导航路由
 * 3. WebSocket连接在登录成功后自动初始化
 * 
 * 导航路由定义：
 * - "login"                    → 登录注册页
 * - "chat"                     → 私聊列表（对话列表主页）
 * - "chat_room/{convId}?private={bool}" → 聊天室页面
 */
@Composable
fun MainNavHost(chatViewModel: ChatViewModel, pendingChatGroupId: MutableState<Int>) {
    val navController = rememberNavController()
    // This is read from AuthManager only when first remembered; after that, only the login-success
    // callback and the login route's effect change it.
    var isLoggedIn by remember { mutableStateOf(AuthManager.isLoggedIn()) }
    // 跟踪聊天服务是否已初始化（防止重复初始化）
    var chatInitialized by remember { mutableStateOf(false) }

    // 监听登录状态变化，登录成功后初始化聊天服务
    // 用 LaunchedEffect 避免重组时重复初始化
    LaunchedEffect(isLoggedIn) {
        // The effect reruns whenever isLoggedIn changes. chatInitialized stops a repeat run from
        // connecting twice, and resetting it on logout lets the next login run connectInit and
        // ensureConnected again.
        if (isLoggedIn && !chatInitialized) {
            chatViewModel.connectInit()
            // 建立WebSocket连接
            WsConnectionHolder.ensureConnected()
            chatInitialized = true
        }
        if (!isLoggedIn) {
            chatInitialized = false
        }
    }

    // 通知点击：登录后打开对应聊天
    LaunchedEffect(pendingChatGroupId.value, isLoggedIn) {
        // For example, a tap carrying id 42 after login waits until conversation 42 appears in the
        // list, navigates to its room as non-private, and resets the id to 0. An id of 0, or a
        // user who is not logged in, does nothing; the effect runs again once login flips
        // isLoggedIn.
        val gid = pendingChatGroupId.value
        if (gid > 0 && isLoggedIn) {
            // The room takes its name from the conversation list, which a cold start is still loading.
            withTimeoutOrNull(10_000) { snapshotFlow { chatViewModel.conversations.any { it.id == gid } }.first { it } }
            navController.navigate(Screen.ChatRoom.go(gid, false))
            // Clearing the id stops a later rerun, such as after a new login, from opening the
            // room again; the write restarts this effect, which then finds 0 and stops.
            pendingChatGroupId.value = 0
        }
    }

    // ==========================================
    // 麦克风权限处理（音频通话）
    // ==========================================
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // A granted microphone resumes media only while a one-to-one call is not IDLE. A
            // denial always ends the one-to-one call, even when GroupCallManager made the request,
            // because both managers share this launcher.
            if (WebRtcCallManager.state != WebRtcCallManager.State.IDLE) {
                WebRtcCallManager.retryStartAudio()
            }
        } else {
            android.widget.Toast.makeText(
                chatViewModel.context,
                "需要麦克风权限才能通话\n请在系统设置-应用-权限中改为允许（使用期间）",
                android.widget.Toast.LENGTH_LONG
            ).show()
            WebRtcCallManager.endCall("no_mic_permission")
        }
    }

    // ==========================================
    // 摄像头权限处理（视频通话）
    // ==========================================
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // A camera grant restarts the one-to-one call's media through retryStartAudio when a
            // call is active, and always lets GroupCallManager retry its pending video step.
            if (WebRtcCallManager.state != WebRtcCallManager.State.IDLE) {
                WebRtcCallManager.retryStartAudio()
            }
            // 群聊视频权限通过后重试
            GroupCallManager.retryAfterCameraPermission()
        } else {
            android.widget.Toast.makeText(
                chatViewModel.context,
                "需要摄像头权限才能视频通话\n请在系统设置-应用-权限中改为允许（使用期间）",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // 清除pending视频操作
            GroupCallManager.clearPendingVideoAction()
            // 单聊通话进行中则挂断
            if (WebRtcCallManager.state != WebRtcCallManager.State.IDLE) {
                // Unlike the microphone case, denial ends the one-to-one call only when its state
                // is not IDLE.
                WebRtcCallManager.endCall("no_camera_permission")
            }
        }
    }

    // 注册权限请求回调
    LaunchedEffect(Unit) {
        // These callbacks are registered once per composition and capture the launchers above, so
        // both call managers can raise the system permission dialog and receive the same result
        // handling.
        WebRtcCallManager.onPermissionRequired = {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        WebRtcCallManager.onVideoPermissionRequired = {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        GroupCallManager.onPermissionRequired = {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        GroupCallManager.onVideoPermissionRequired = {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // 顶层 Box：包含 NavHost + ChatBanner 通知横幅 + 通话覆盖层（电话风格叠加）
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Box draws its children in order, so the banner and then the call overlays are layered
        // above the navigation graph.
        NavHost(
            navController = navController,
            // 已登录 → chat页，未登录 → login页
            startDestination = if (isLoggedIn) "chat" else "login"
        ) {
            // 登录/注册页
            composable("login") {
                // Reached again on logout: the session is gone, so the banner goes and the next
                // login runs connectInit again.
                LaunchedEffect(Unit) { isLoggedIn = false }
                // popUpTo with inclusive removes login from the back stack, so pressing Back from
                // chat does not return to the login screen.
                LoginScreen(
                    onLoginSuccess = {
                        isLoggedIn = true
                        navController.navigate("chat") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                )
            }

            // 聊天相关路由
            ChatNavGraph(navController)
        }

        // ===== 顶部消息浮窗（仿微信通知横幅）=====
        // 已登录后全局悬浮：显示收到的新消息通知，点击可跳转聊天室
        if (isLoggedIn) {
            // The banner exists only while logged in; a tap on it opens the room as non-private
            // through the route string.
            ChatBanner(
                viewModel = chatViewModel,
                darkTheme = isInDarkTheme(),
                onNavigateToChatRoom = { convId ->
                    navController.navigate("chat_room/$convId?private=false")
                },
                onNavigateToChatList = {
                    // 跳回私聊列表
                    navController.navigate("chat")
                }
            )
        }

        // ===== WebRTC 通话覆盖层（UI完全由WebRTC管理器驱动）=====
        val callState = WebRtcCallManager.uiState.value
        // The overlay stays up for every state other than IDLE, including ENDED. onCallEnded
        // resets only ENDED to IDLE, which removes the overlay.
        if (callState != WebRtcCallManager.State.IDLE) {
            CallScreen(
                    onCallEnded = {
                        // 通话已结束时清除uiState
                        if (WebRtcCallManager.uiState.value == WebRtcCallManager.State.ENDED) {
                            WebRtcCallManager.uiState.value = WebRtcCallManager.State.IDLE
                        }
                    }
                )
        }

        // ===== 群组通话覆盖层 =====
        val groupCallState = GroupCallManager.uiState.value
        if (groupCallState != GroupCallManager.State.IDLE) {
            // Group calls follow the same pattern, driven by GroupCallManager's own state.
            GroupCallScreen(
                onCallEnded = {
                    if (GroupCallManager.uiState.value == GroupCallManager.State.ENDED) {
                        GroupCallManager.uiState.value = GroupCallManager.State.IDLE
                    }
                }
            )
        }
    }
}
