package com.pelneza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatNotifier
import com.pelneza.app.viewmodel.ChatViewModel

class MainActivity : ComponentActivity() {

    private val chatViewModel by lazy { ChatViewModel.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AuthManager.init(this)

        // 传入 context，供 ChatViewModel 读取 token、creds
        chatViewModel.setAppContext(this)
        
        // 创建通知渠道
        ChatNotifier.createChannel(this)
        
        // 复用登录 token 作为 chatToken
        if (AuthManager.chatToken.isNullOrBlank() && !AuthManager.token.isNullOrBlank()) {
            // Only fills chatToken when it is blank and a login token exists, so an existing
            // chatToken is never overwritten.
            AuthManager.chatToken = AuthManager.token
        }

        // Android 13+ 请求通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip
            // the request.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
            }
        }

        setContent {
            LotteryAppTheme {
                MainNavHost(chatViewModel = chatViewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set true here and false in onStop, so the flag tracks whether this activity is visible.
        ChatViewModel.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        ChatViewModel.setAppForeground(false)
    }
}
