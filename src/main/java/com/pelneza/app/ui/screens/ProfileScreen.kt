/*
 * Shows and edits the signed-in user's profile: the avatar (from the camera or the gallery),
 * nickname, gender, signature and a contact-card QR image, plus a logout button. The starting
 * values come from AuthManager and ChatProfilePrefs and are then held in remembered states that
 * the dialogs and upload callbacks update. A picture from either launcher goes to vm.uploadAvatar,
 * whose result handler also gets the avatar URL and version states. produceState reloads the
 * bitmap whenever either of those changes. All messages for the user go through one toast state,
 * which a LaunchedEffect shows and then clears.
 */
package com.pelneza.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxSettingsGroup
import com.pelneza.app.ui.components.WxSettingsRow
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCardSolid
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.util.ChatProfilePrefs
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File

/** 个人信息：头像（拍照/相册）、名字、账号、性别、个性签名、我的二维码名片、退出登录。 */
@Composable
fun ProfileScreen(vm: ChatViewModel, onBack: () -> Unit, onLogout: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // An empty string means there is nothing to show. The effect below is keyed on the text and
    // resets it to empty after showing it. So if the same message is set twice in a row, the key
    // changes both times and the message shows twice.
    val toast = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf(AuthManager.avatar) }
    // This is part of the produceState key along with avatarUrl, so bumping it reloads the bitmap
    // even when the URL string stays the same.
    val avatarVersion = remember { mutableIntStateOf(0) }
    // When no nickname is stored, this falls back to the username and then to the empty string.
    val nickname = remember { mutableStateOf(AuthManager.nickname ?: AuthManager.username ?: "") }
    val gender = remember { mutableStateOf(ChatProfilePrefs.getGender()) }
    val signature = remember { mutableStateOf(ChatProfilePrefs.getSignature()) }
    val showAvatarMenu = remember { mutableStateOf(false) }
    val showNickDialog = remember { mutableStateOf(false) }
    val showGenderDialog = remember { mutableStateOf(false) }
    val showSignatureDialog = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    val qr = remember { mutableStateOf<Bitmap?>(null) }
    // TakePicture reports only a Boolean, so the file URI handed to the camera is kept here for
    // the result callback to upload.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // Read at composition and passed to buildContactCardBitmap, so the QR image matches the theme
    // that is active when it is generated.
    val dark = isInDarkTheme()

    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            Toast.makeText(context, toast.value, Toast.LENGTH_SHORT).show()
            toast.value = ""
        }
    }
    val avatarPicked = AvatarPickedResult(toast, avatarUrl, avatarVersion)
    // Uploads only when the camera reports success and a URI has been stored. A cancelled shot
    // uploads nothing.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let { vm.uploadAvatar(context, it, avatarPicked) }
    }
    // Hides the menu on every result, including a cancelled pick, where uri is null and nothing is
    // uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAvatarMenu.value = false
        if (uri != null) vm.uploadAvatar(context, uri, avatarPicked)
    }
    val takePhoto = CameraAvatarAction(context, cameraLauncher, showAvatarMenu, toast, cameraUri)
    // A grant runs the same takePhoto action as the menu item does. A denial only sets a toast.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto() else toast.value = "需要相机权限才能拍照"
    }
    // Restarts whenever the URL or the version changes. A null or blank URL gives null without
    // loading anything, and the row then falls back to an AvatarImage drawn from the nickname.
    val avatarBitmap by produceState<Bitmap?>(null, avatarUrl.value, avatarVersion.intValue) {
        value = avatarUrl.value?.takeIf { it.isNotBlank() }?.let { AvatarBitmapLoader(it)(this) }
    }

    Column(modifier.fillMaxSize().background(wxBg())) {
        WxTopBar(title = "个人信息", onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            WxSettingsGroup(modifier = Modifier.padding(top = 8.dp)) {
                Box {
                    // The trailing slot draws the loaded bitmap cropped to a 56 dp square with 6
                    // dp corners, or the AvatarImage fallback while no bitmap is loaded.
                    WxSettingsRow(title = "头像", showArrow = true, onClick = { showAvatarMenu.value = true }, trailing = {
                        val b = avatarBitmap
                        if (b != null) {
                            Image(b.asImageBitmap(), "头像", Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
                        } else {
                            AvatarImage(null, nickname.value, 56.dp)
                        }
                    })
                    // Shares the Box with the row, so the menu opens anchored to it. Dismissing
                    // goes through HideAvatarMenuAction.
                    DropdownMenu(expanded = showAvatarMenu.value, onDismissRequest = HideAvatarMenuAction(showAvatarMenu)) {
                        // Checks the camera permission at tap time. If it is granted, the camera
                        // opens directly; otherwise the app asks, and the permission callback
                        // continues.
                        DropdownMenuItem(text = { Text("拍照") }, onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
                            else cameraPermission.launch(Manifest.permission.CAMERA)
                        })
                        DropdownMenuItem(text = { Text("从相册选择") }, onClick = GalleryAvatarAction(avatarPicker))
                    }
                }
                WxSettingsRow(title = "名字", showArrow = true, onClick = { showNickDialog.value = true },
                    trailing = { Text(nickname.value, fontSize = 15.sp, color = wxTextSecondary()) })
                // This row is not clickable and shows a dash when no username is stored.
                WxSettingsRow(title = "账号", trailing = { Text(AuthManager.username ?: "-", fontSize = 15.sp, color = wxTextSecondary()) })
                WxSettingsRow(title = "性别", showArrow = true, onClick = { showGenderDialog.value = true },
                    trailing = { Text(gender.value.ifEmpty { "未设置" }, fontSize = 15.sp, color = wxTextSecondary()) })
                WxSettingsRow(title = "个性签名", showArrow = true, onClick = { showSignatureDialog.value = true },
                    trailing = { Text(signature.value.ifEmpty { "未填写" }, fontSize = 15.sp, color = wxTextSecondary(), maxLines = 1) })
                // The bitmap is built synchronously on tap from the current nickname, the username
                // (empty if missing) and the theme flag. A null result still opens the dialog,
                // which then shows the failure text.
                WxSettingsRow(title = "我的二维码", showArrow = true, showDivider = false, onClick = {
                    qr.value = buildContactCardBitmap(nickname.value, AuthManager.username ?: "", dark)
                    showQr.value = true
                })
            }
            Spacer(Modifier.height(24.dp))
            // Calls onLogout and does nothing else here. The stored session is not touched by this
            // button.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = wxCardSolid())
            ) { Text("退出登录", color = wxRed, fontSize = 15.sp) }
        }
    }

    if (showNickDialog.value) {
        // This onSave does not clear showNickDialog. Instead it passes the new name, the toast,
        // the nickname state and the dialog flag to NicknameSaveResult, which vm.setNickname calls
        // back into.
        ProfileTextDialog("修改名字", nickname.value, isNickname = true, onDismiss = { showNickDialog.value = false }) { name ->
            vm.setNickname(name, NicknameSaveResult(name, toast, nickname, showNickDialog))
        }
    }
    if (showSignatureDialog.value) {
        // The signature is saved locally only, to ChatProfilePrefs and the state, with no call to
        // the view model. Closing is left to TextInputSave, which is given onDismiss.
        ProfileTextDialog("个性签名", signature.value, isNickname = false, onDismiss = { showSignatureDialog.value = false }) { text ->
            ChatProfilePrefs.setSignature(text)
            signature.value = text
        }
    }
    if (showGenderDialog.value) {
        AlertDialog(
            onDismissRequest = { showGenderDialog.value = false },
            title = { Text("性别") },
            text = {
                Column {
                    // Each option's click handler gets the option text, the gender state and the
                    // dialog flag. The only button, labelled with cancelLabel, just closes the
                    // dialog.
                    listOf("男", "女").forEach { g ->
                        Text(g, Modifier.fillMaxWidth().clickable(onClick = GenderOptionClick(g, gender, showGenderDialog)).padding(vertical = 12.dp), fontSize = 16.sp)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showGenderDialog.value = false }, content = ProfileScreenComposables.cancelLabel) }
        )
    }
    // The save button passes the bitmap state to SaveQrAction, along with a callback that writes
    // an image to the gallery and sets a success or failure toast from writeToGallery's result.
    if (showQr.value) {
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            text = {
                qr.value?.let { Image(it.asImageBitmap(), "我的二维码", Modifier.fillMaxWidth()) } ?: Text("二维码生成失败")
            },
            confirmButton = {
                TextButton(onClick = SaveQrAction({ toast.value = if (writeToGallery(context, it)) "已保存到相册" else "保存失败" }, qr),
                    content = ProfileScreenComposables.saveLabel)
            },
            dismissButton = { TextButton(onClick = { showQr.value = false }, content = ProfileScreenComposables.closeLabel) }
        )
    }
}

/** 单行文字编辑对话框：名字（最多 32 字，保存结果回来才关闭）或个性签名（最多 64 字，保存即关闭）。 */
@Composable
private fun ProfileTextDialog(
    title: String,
    initial: String,
    isNickname: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Remembered without a key, so initial is read only when the dialog first enters composition.
    // Because the caller removes the dialog when it closes, each reopening starts from the current
    // value.
    val text = remember { mutableStateOf(initial) }
    // Nickname mode uses NicknameDialogTextChange and NicknameDialogSave and makes the field
    // single-line. Signature mode uses TextInputChange and TextInputSave, and only TextInputSave
    // is given onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = if (isNickname) NicknameDialogTextChange(text) else TextInputChange(text),
                singleLine = isNickname
            )
        },
        confirmButton = {
            TextButton(onClick = if (isNickname) NicknameDialogSave(onSave, text) else TextInputSave(onSave, onDismiss, text),
                content = ProfileScreenComposables.saveLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ProfileScreenComposables.cancelLabel) }
    )
}

/** 拍照换头像：照片写入缓存目录，经 FileProvider 交给相机。 */
internal fun takeAvatarPhoto(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    showAvatarMenu: MutableState<Boolean>,
    toast: MutableState<String>,
    cameraUri: MutableState<Uri?>
) {
    // Closes the menu first, so it is gone even when building the file URI or launching the camera
    // throws.
    showAvatarMenu.value = false
    try {
        // The millisecond timestamp gives each shot a new file name in the app's cache directory.
        val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority covers the cache path. The catch below turns that into a toast.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // Stored before launching so the TakePicture result callback can find the URI.
        cameraUri.value = uri
        cameraLauncher.launch(uri)
    } catch (e: Exception) {
        toast.value = "无法打开相机"
    }
}

