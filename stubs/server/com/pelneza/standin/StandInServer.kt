// Stand-in for the chat server that can't be had (written for this project, data in memory):
// HTTPS + WebSocket on 127.0.0.1:8443 for every *.example name in src/test/hosts, one server per JVM.
package com.pelneza.standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object StandInServer {
    const val PORT = 8443
    private const val STARTED = "standin.server.started"

    /** Starts the server once per JVM; the guard is a System property because every Robolectric sandbox has its own copy of this object. */
    @JvmStatic
    fun ensureStarted() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            val server = MockWebServer()
            server.useHttps(sslContext().socketFactory, false)
            server.dispatcher = Routes()
            server.start(InetAddress.getByName("127.0.0.1"), PORT)
            Hub.startTicker()
            System.setProperty(STARTED, "127.0.0.1:$PORT")
        }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        // Explicitly Conscrypt: under Robolectric a SunJSSE server context breaks once Conscrypt is installed (tls-recipe.md).
        val conscrypt = Security.getProvider("Conscrypt") ?: org.conscrypt.Conscrypt.newProvider()
        return SSLContext.getInstance("TLS", conscrypt).apply { init(kmf.keyManagers, null, null) }
    }

    /** Runs the server alone until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        println("stand-in chat server listening on https://127.0.0.1:$PORT (Ctrl-C to stop)")
        Thread.currentThread().join()
    }
}

/** One HTTP request: path without the /chat prefix, body read once, route matching with captured segments. */
class Req(raw: RecordedRequest, val path: String) {
    val method: String = raw.method ?: "GET"
    val url: HttpUrl = raw.requestUrl!!
    private val contentType = raw.getHeader("Content-Type") ?: ""
    private val token = raw.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    val body: ByteArray = raw.body.readByteArray()
    val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }
    private val seg = path.trim('/').split('/')
    private var caps = emptyList<String>()

    val me: User by lazy {
        Store.tokens[token]?.let { Store.users[it] }?.takeIf { it.deletedAt == null && it.status == "active" }
            ?: throw Fail(401, "未登录或登录已过期")
    }

    /** Matches "api/groups/{}/kick" style patterns; {} captures one segment. */
    fun on(m: String, pattern: String): Boolean {
        if (m != method) return false
        val p = pattern.split('/')
        if (p.size != seg.size) return false
        val c = ArrayList<String>()
        for (i in p.indices) if (p[i] == "{}") c.add(seg[i]) else if (p[i] != seg[i]) return false
        caps = c
        return true
    }

    fun arg(i: Int = 0): Int = caps[i].toIntOrNull() ?: throw Fail(404, "不存在")
    fun argStr(i: Int = 0): String = caps[i]
    fun q(name: String): String = url.queryParameter(name) ?: ""
    fun qi(name: String, def: Int = 0): Int = url.queryParameter(name)?.toIntOrNull() ?: def
    fun qd(name: String): Double = url.queryParameter(name)?.toDoubleOrNull() ?: 0.0

    /** multipart/form-data fields by name; file parts keep their bytes exactly as sent. */
    val parts: Map<String, ByteArray> by lazy {
        val out = HashMap<String, ByteArray>()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        MultipartReader(Buffer().write(body), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name != null) out[name] = bytes
            }
        }
        out
    }

    fun field(name: String): String = parts[name]?.let { String(it) } ?: ""
}

fun json(o: JSONObject, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

/** {"success":true,"data":data} plus top-level extras. */
fun ok(data: Any? = null, vararg extra: Pair<String, Any?>): MockResponse {
    val o = JSONObject().put("success", true).put("data", data ?: JSONObject())
    extra.forEach { o.put(it.first, it.second ?: JSONObject.NULL) }
    return json(o)
}

/** Errors carry the text under every key the app's callers read. */
fun fail(code: Int, msg: String): MockResponse =
    json(JSONObject().put("success", false).put("detail", msg).put("message", msg).put("error", msg), code)

fun bytes(b: ByteArray, type: String): MockResponse =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))

class Routes : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return fail(400, "bad request")
        val path = url.encodedPath
        return try {
            when {
                path == "/chat/ws" -> Hub.upgrade(url.queryParameter("token"))
                path.startsWith("/video/") -> Outside.video(Req(request, path.removePrefix("/video")))
                path == "/mobile/ciallo-sync" -> synchronized(Store) { Outside.syncExport(url.queryParameter("token")) }
                else -> {
                    val r = Req(request, path.removePrefix("/chat"))
                    synchronized(Store) { ChatApi.handle(r) ?: MomentsAdmin.handle(r) ?: Outside.handle(r) } ?: fail(404, "没有这个接口: $path")
                }
            }
        } catch (f: Fail) {
            fail(f.code, f.message ?: "")
        } catch (e: Exception) {
            fail(400, e.toString())
        }
    }
}
