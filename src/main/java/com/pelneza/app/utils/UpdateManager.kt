package com.pelneza.app.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelneza.app.network.ChatApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 版本更新：检查服务端版本，下载并安装 APK。 */
object UpdateManager {
    private const val CURRENT_VERSION_CODE = 190

    data class VersionInfo(val versionName: String, val versionCode: Int, val downloadUrl: String?, val updateMessage: String)

    @Volatile var onCheckError: ((String) -> Unit)? = null

    /** 有新版本时返回版本信息；已是最新或出错返回 null（出错时回调 onCheckError）。 */
    suspend fun checkUpdate(): VersionInfo? = try {
        val d = ChatApiClient.getPublic("/api/app/version").getJSONObject("data")
        VersionInfo(d.optString("version_name"), d.optInt("version_code"), d.optString("download_url").ifEmpty { null },
            d.optString("update_message")).takeIf { it.versionCode > CURRENT_VERSION_CODE }
    } catch (e: Exception) {
        onCheckError?.invoke(e.message ?: e.toString())
        null
    }

    /** 下载到应用外部文件目录，onProgress（在 IO 线程）报告 0..100；失败返回 null。 */
    suspend fun downloadApk(url: String, ctx: Context, onProgress: (Int) -> Unit = {}): File? = withContext(Dispatchers.IO) {
        try {
            ChatApiClient.client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body ?: return@withContext null
                val file = File(ctx.getExternalFilesDir(null) ?: ctx.cacheDir, "update.apk")
                val total = body.contentLength()
                var done = 0L
                var pct = -1
                file.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val p = if (total > 0) (done * 100 / total).toInt() else 0
                            if (p != pct) { pct = p; onProgress(p) }
                        }
                    }
                }
                file
            }
        } catch (e: Exception) { null }
    }

    /** 调起系统安装器；无法打开时返回 false。 */
    fun installApk(ctx: Context, file: File): Boolean = try {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: Exception) { false }
}
