/*
 * Lays out the admin-password form: three password fields, an optional error line, and cancel and
 * confirm buttons. All form state lives in MutableState holders owned by the caller. Each field's
 * change action receives its own holder plus pwErr, and the submit action receives every holder
 * along with scope and token to run the request. pwBusy ties the parts together: it disables
 * confirm, swaps the confirm label, and is passed to the cancel action.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.wxGreen
import kotlinx.coroutines.CoroutineScope

/**
 * Card content of the settings tab for changing the admin password.
 */
@Composable
fun ColumnScope.SettingsTabPasswordContent(
    cs: ColorScheme,
    curPw: MutableState<String>,
    pwErr: MutableState<String?>,
    npw1: MutableState<String>,
    npw2: MutableState<String>,
    pwBusy: MutableState<Boolean>,
    showPwDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    onToast: (String) -> Unit,
) {
    Column(Modifier.padding(20.dp)) {
        Text("修改管理密码",
            color = cs.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        PwField(curPw.value,  CurPwChangeAction(curPw = curPw, pwErr = pwErr),  "当前管理密码")
        Spacer(Modifier.height(10.dp))
        PwField(npw1.value,   NewPw1ChangeAction(npw1 = npw1, pwErr = pwErr),   "新管理密码（至少 6 位）")
        Spacer(Modifier.height(10.dp))
        PwField(npw2.value,   NewPw2ChangeAction(npw2 = npw2, pwErr = pwErr),  "确认新管理密码")

        // pwErr is read twice here, and the !! below relies on this null check within the same
        // composition.
        if (pwErr.value != null) {
            Spacer(Modifier.height(8.dp))
            Text(pwErr.value!!, color = cs.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The cancel action receives both pwBusy and showPwDialog, so whether the dialog
            // closes can depend on the busy flag.
            TextButton(onClick = CloseUnlessBusyAction(pwBusy, showPwDialog)) {
                CancelButtonLabel(cs)
            }
            Spacer(Modifier.width(6.dp))
            // The button is disabled while pwBusy is true, so a second submit cannot be started
            // from it while a request is pending.
            Button(
                onClick = SubmitPasswordAction(npw1, pwErr, npw2, onToast,
                    token, curPw, showPwDialog, pwBusy, scope),
                enabled = !pwBusy.value,
                colors = ButtonDefaults.buttonColors(containerColor = wxGreen, contentColor = Color.White)
            ) {
                // The label follows pwBusy, so it shows the in-progress text whenever the button
                // is disabled.
                Text(if (pwBusy.value) "提交中…" else "确定")
            }
        }
    }
}
