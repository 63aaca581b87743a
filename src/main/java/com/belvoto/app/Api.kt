/*
 * Backend client built on HttpURLConnection. open sets the base URL, timeouts and shared headers.
 * send writes an optional JSON body. call reads a 200 reply as JSON, and stream parses server-sent
 * event lines into callbacks on the caller's thread. Every non-200 status goes through fail, which
 * builds an Error, logs out on 401, shows any notice and then throws. Conn lets another thread
 * cancel a running stream. Install reporting and the /v1/me refresh run on their own threads.
 */
package com.belvoto.app

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 后端接口客户端：HttpURLConnection，零依赖。
 * 鉴权：Authorization: Bearer <token>；协议版本头始终发送。
 */
object Api {
    /**
     * code is empty and notice is null when the error body is not JSON or lacks those fields.
     */
    class Error(val status: Int, val code: String, override val message: String, val notice: JSONObject?) : Exception(message)

    /**
     * The api.base system property points it at another server (the stand-in on this machine).
     * Trimming a trailing slash keeps BASE + "/path" from doubling the slash.
     */
    val BASE get() = System.getProperty("api.base", "https://backend.example").trimEnd('/')

    /**
     * Connect timeout is always 10s. The read timeout is 20s for call and 180s for stream.
     */
    private fun open(path: String, method: String, readTimeoutMs: Int): HttpURLConnection =
        (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = readTimeoutMs
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json, text/event-stream")
            setRequestProperty("X-App-Version", "13")
            setRequestProperty("X-Device", App.settings.deviceId)
            /**
             * A blank token sends no Authorization header at all.
             */
            App.settings.token.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    /**
     * A null body leaves doOutput off, so GET requests carry no body.
     */
    private fun send(c: HttpURLConnection, body: JSONObject?) {
        if (body == null) return
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }

    /**
     * Returning Nothing lets callers write `if (status != 200) fail(...)` with no else branch.
     */
    private fun fail(c: HttpURLConnection, status: Int): Nothing {
        // A missing or unreadable error stream gives "". JSON parsing then fails and json is null.
        val raw = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
        c.disconnect()
        val json = runCatching { JSONObject(raw) }.getOrNull()
        val err = Error(
            status,
            json?.optString("code").orEmpty(),
            json?.optString("message")?.takeIf { it.isNotBlank() } ?: when (status) {
                401 -> "请先登录"; 402 -> "积分不足"; 426 -> "请升级到新版"; 429 -> "操作太频繁，请稍后再试"
                in 500..599 -> "服务器暂时不可用，请稍后再试"
                else -> "请求失败（$status）"
            },
            json?.optJSONObject("notice")
        )
        // Both side effects run on the calling thread before the throw.
        if (status == 401) App.instance.onLoggedOut()
        err.notice?.let { NoticeActivity.show(it) }
        throw err
    }

    /** 普通 JSON 调用 */
    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val c = open(path, method, 20_000)
        try {
            send(c, body)
            // Reading responseCode sends the request. Because fail throws, only a 200 reaches the
            // parse.
            if (c.responseCode != 200) fail(c, c.responseCode)
            return JSONObject(c.inputStream.bufferedReader().readText())
        } finally {
            c.disconnect()
        }
    }

    fun get(path: String) = call("GET", path, null)
    fun post(path: String, body: JSONObject) = call("POST", path, body)

    /** 取消句柄：cancel() 可从任意线程打断正在读的长流，让阻塞的 readLine() 抛异常 */
    class Conn {
        // Volatile so that a cancel() on another thread sees the connection that stream set.
        @Volatile internal var c: HttpURLConnection? = null
        @Volatile var cancelled = false
        fun cancel() { cancelled = true; runCatching { c?.disconnect() } }
    }

    /** SSE 长流：onEvent(id, event, data json)，在调用线程上循环；conn.cancel() 可打断 */
    fun stream(
        path: String, body: JSONObject, conn: Conn,
        onEvent: (id: Int, event: String, data: JSONObject) -> Unit
    ) {
        val c = open(path, "POST", 180_000)
        // The connection is published before the cancelled check. A cancel that lands before this
        // is caught by the check, and one that lands after disconnects the connection.
        conn.c = c
        if (conn.cancelled) { c.disconnect(); throw IOException("已取消") } // 已取消则不发请求
        try {
            send(c, body)
            if (c.responseCode != 200) fail(c, c.responseCode)
            c.inputStream.bufferedReader().use { reader ->
                var ev = "message"
                var id = 0
                while (!conn.cancelled) {        // 已取消则不再回调
                    val line = reader.readLine() ?: break
                    when {
                        // "id: 7" sets 7. A later "id: x" keeps 7.
                        line.startsWith("id:") -> id = line.substring(3).trim().toIntOrNull() ?: id
                        line.startsWith("event:") -> ev = line.substring(6).trim()
                        line.startsWith("data:") -> {
                            // Malformed data becomes an empty object. Each data line fires its own
                            // callback, and lines are never joined.
                            val data = runCatching { JSONObject(line.substring(5).trim()) }.getOrDefault(JSONObject())
                            onEvent(id, ev, data)
                        }
                        // Other lines, such as ":" comments or unknown fields, are ignored.
                        line.isEmpty() -> ev = "message"
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /** 装机上报：上报成功才置标志，失败下次启动重试 */
    fun reportInstallOnce() {
        if (App.settings.installReported) return
        Thread {
            // Any failure leaves the flag false, so the next launch tries again.
            runCatching { post("/v1/install", JSONObject().put("device", App.settings.deviceId)) }
                .onSuccess { App.settings.installReported = true }
        }.start()
    }

    /** 拉取 /v1/me 刷新余额，并消费 notice */
    fun refreshMe(onDone: (JSONObject?) -> Unit = {}) {
        // When logged out, onDone(null) runs at once on the caller's thread. Otherwise it is
        // posted to the main thread.
        if (!App.settings.loggedIn) return onDone(null)
        Thread {
            val me = runCatching { get("/v1/me") }.getOrNull()
            if (me != null) {
                // A missing balance keeps the stored value. A missing phone becomes "".
                App.settings.balance = me.optInt("balance", App.settings.balance)
                App.settings.phoneMasked = me.optString("phone")
                // Only the first notice is shown.
                me.optJSONArray("notices")?.takeIf { it.length() > 0 }?.let { NoticeActivity.show(it.getJSONObject(0)) }
            }
            App.main.post { onDone(me) }
        }.start()
    }

    /** 站内页面 URL */
    fun url(path: String) = BASE + path

    /** 在 WebActivity 中打开页面 */
    fun openWeb(ctx: Context, url: String, title: String) {
        ctx.startActivity(
            Intent(ctx, WebActivity::class.java)
                .putExtra(WebActivity.EXTRA_URL, url)
                .putExtra(WebActivity.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
