/*
 * Renders one scrolling form that switches between a sign-in layout (account and password) and a
 * registration layout (username, password, confirmation, optional nickname) through the
 * isLoginMode state. Every form value lives in a remembered MutableState holder created at the top
 * of LoginScreen. Those holders are passed, with the shared error message state, to handler
 * objects for each field, the checkbox, the submit button and the mode toggle, so the handlers and
 * the UI work on the same state. LoginField draws each input and, when it is given a visibility
 * state, masks the text and adds a toggle icon.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.themedBackgroundBrush
import com.pelneza.app.ui.theme.themedGoldPrimary
import com.pelneza.app.ui.theme.themedTextPrimary
import com.pelneza.app.ui.theme.themedTextSecondary
import com.pelneza.app.ui.theme.wxRed

/** 登录/注册页：登录模式为账号+密码，注册模式为用户名+密码+确认密码+昵称（可选）。 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Account and password are prefilled only when AuthManager.saveCredentials is on; otherwise
    // they start empty. The initial values are computed inside remember, so later changes to the
    // stored credentials do not reset fields already on screen.
    val saved = AuthManager.saveCredentials
    val isLoginMode = remember { mutableStateOf(true) }
    val account = remember { mutableStateOf(if (saved) AuthManager.savedAccount.orEmpty() else "") }
    val password = remember { mutableStateOf(if (saved) AuthManager.savedPassword.orEmpty() else "") }
    // The registration-only fields always start empty. The password holder is used in both modes,
    // so text typed in one mode is still there after switching.
    val password2 = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val saveCredentials = remember { mutableStateOf(saved) }
    val errorMsg = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // One visibility state is passed to every password field, so the toggle on any of them reveals
    // or masks all of them together.
    val pwVisible = remember { mutableStateOf(false) }
    val gold = themedGoldPrimary()

    // verticalScroll comes before padding, so the 28.dp inset is part of the scrolling content
    // instead of framing a fixed viewport.
    Column(
        modifier.fillMaxSize().background(themedBackgroundBrush()).verticalScroll(rememberScrollState()).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(48.dp))
        Text(if (isLoginMode.value) "登录" else "注册", color = themedTextPrimary(), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // Only the fields of the current mode are composed. The holders of the other mode keep
        // their values because they are remembered above this branch.
        if (isLoginMode.value) {
            LoginField("账号", account.value, AccountChanged(account, errorMsg))
            LoginField("密码", password.value, PasswordChanged(password, errorMsg), pwVisible)
        } else {
            LoginField("用户名", username.value, UsernameChanged(username, errorMsg))
            LoginField("密码", password.value, PasswordInputChanged(password, errorMsg), pwVisible)
            LoginField("确认密码", password2.value, ConfirmPasswordChanged(password2, errorMsg), pwVisible)
            LoginField("昵称（可选）", nickname.value, NicknameChanged(nickname, errorMsg))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = saveCredentials.value, onCheckedChange = SaveCredentialsChanged(saveCredentials))
            Text("记住密码", color = themedTextSecondary(), fontSize = 14.sp)
        }
        if (errorMsg.value.isNotEmpty()) {
            Text(errorMsg.value, color = wxRed, fontSize = 14.sp)
        }
        // This is remembered without keys, so one instance built from the isLoading and
        // isLoginMode holders is reused across recompositions.
        val buttonContent = remember { LoginButtonContent(isLoading, isLoginMode) }
        // A new click handler is built on each recomposition. It receives the coroutine scope, the
        // success callback and every form state holder used by either mode.
        Button(
            onClick = LoginButtonClick(scope, isLoading, errorMsg, onLoginSuccess, isLoginMode, account, password,
                saveCredentials, password2, username, nickname),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gold)
        ) {
            with(buttonContent) { Content() }
        }
        // Keyed on gold, so the label object is rebuilt when the theme colour changes. The mode is
        // passed as a holder, not as a value.
        val toggleLabel = remember(gold) { ToggleModeLabel(gold, isLoginMode) }
        TextButton(onClick = ToggleModeClick(isLoginMode, errorMsg, password2)) { toggleLabel(this) }
    }
}

/** 带标签的输入框；传入 visible 时为密码框，尾部按钮切换显示/隐藏。 */
@Composable
private fun LoginField(label: String, value: String, onValueChange: (String) -> Unit, visible: MutableState<Boolean>? = null) {
    // Text is masked only when a visibility state is passed and its value is false. Fields called
    // without one (account, username, nickname) are never masked, and visible?.let yields null for
    // them, so they get no trailing icon.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (visible == null || visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = visible?.let { v ->
            { IconButton(onClick = VisibilityToggle(v)) { PasswordVisibilityIcon(v)() } }
        }
    )
}
