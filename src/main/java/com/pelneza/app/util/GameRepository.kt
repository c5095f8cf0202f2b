package com.pelneza.app.util

import android.content.Context
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 游戏清单中的一项；packageUrl 是资源包（zip）地址，相对路径按聊天服务器基址解析。 */
data class GameInfo(val id: String, val name: String, val description: String, val version: Int, val packageUrl: String)

/** 游戏清单（服务器 /api/games，本地缓存一份）与资源包（按版本解压到 filesDir/games/<id>/<version>/）。 */
object GameRepository {
    private const val ENTRY = "index.html"

    private fun cacheFile(ctx: Context) = File(ctx.filesDir, "games/manifest.json")
    private fun gameDir(ctx: Context, g: GameInfo) = File(ctx.filesDir, "games/${g.id}/${g.version}")

    private fun parse(text: String): List<GameInfo> {
        val arr = JSONObject(text).getJSONArray("data")
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).run {
                GameInfo(getString("id"), optString("name"), optString("description"), optInt("version"), optString("package_url"))
            }
        }
    }

    /** 从服务器取清单并写入缓存；取不到时返回空表，由调用方改读缓存。 */
    suspend fun fetchManifest(ctx: Context): List<GameInfo> = withContext(Dispatchers.IO) {
        try {
            val text = ChatApiClient.requestSync("GET", "/api/games", null, AuthManager.chatToken ?: "")
            parse(text).also { cacheFile(ctx).apply { parentFile?.mkdirs() }.writeText(text) }
        } catch (e: Exception) { emptyList() }
    }

    fun readManifestCache(ctx: Context): List<GameInfo> =
        try { parse(cacheFile(ctx).readText()) } catch (e: Exception) { emptyList() }

    fun isInstalled(ctx: Context, g: GameInfo): Boolean = File(gameDir(ctx, g), ENTRY).isFile

    /** 未安装时下载资源包，解压到临时目录后再改名为版本目录；返回入口文件。须在后台线程调用。 */
    fun ensureGameFiles(ctx: Context, g: GameInfo): File {
        val dir = gameDir(ctx, g)
        if (!isInstalled(ctx, g)) {
            val url = if (g.packageUrl.startsWith("http")) g.packageUrl else ChatApiClient.CHAT_BASE_URL + g.packageUrl
            val tmp = File(dir.parentFile, "${g.version}.tmp").apply { deleteRecursively(); mkdirs() }
            ChatApiClient.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw Exception("资源包下载失败：HTTP ${resp.code}")
                ZipInputStream(resp.body!!.byteStream()).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { e ->
                        val f = File(tmp, e.name)
                        if (e.isDirectory) f.mkdirs() else { f.parentFile?.mkdirs(); f.outputStream().use { zip.copyTo(it) } }
                    }
                }
            }
            dir.deleteRecursively()
            if (!tmp.renameTo(dir) || !isInstalled(ctx, g)) throw Exception("资源包缺少入口文件")
        }
        return File(dir, ENTRY)
    }
}
