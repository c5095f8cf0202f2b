/*
 * Downloads and decrypts a file message and caches it under the message id with the original
 * extension. It then asks the system to open the file through a FileProvider URI.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto

import java.io.File

suspend fun openFile(myToken: String, msg: ChatMessage, fileName: String, context: android.content.Context) {
    try {
        val encrypted = ChatApiClient.downloadFile(myToken, msg.fileId!!)
        // A null decryption result ends the call silently, with no toast.
        val bytes = ChatCrypto.decryptBytes(encrypted, msg.groupId) ?: return
        // "report.pdf" gives "pdf"; a name without a dot gives "bin".
        val ext = fileName.substringAfterLast('.', "bin")
        val tmpFile = File(context.cacheDir, "file_" + msg.id + "." + ext)
        if (!isInsideDir(context.cacheDir, tmpFile)) throw Exception("无效的文件名")
        tmpFile.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", tmpFile)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "*/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // This try is separate so a missing viewer app gets its own message rather than the
        // generic failure toast.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "没有可打开该文件的应用", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "文件打开失败: " + e.message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Returns true only when the file sits directly in dir after ".." and links are resolved; files in
 * subdirectories fail too.
 */
private fun isInsideDir(dir: File, file: File): Boolean {
    val base = dir.canonicalFile
    val target = file.canonicalFile
    return target.parentFile == base
}
