package com.belvoto.app

import android.os.Looper
import java.net.Socket
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test helpers: the backend stand-in (started once per run), log-in, waiting on worker threads. */
object Backend {
    private val port = System.getProperty("api.base").substringAfterLast(':').toInt()
    private val codes = HashMap<String, String>()

    init {
        if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            val p = ProcessBuilder("python3", "stubs/backend/server.py", "$port").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            Thread {
                p.inputStream.bufferedReader().forEachLine { l ->
                    Regex("SMS code for (\\d+): (\\d+)").find(l)?.let { synchronized(codes) { codes[it.groupValues[1]] = it.groupValues[2] } }
                }
            }.apply { isDaemon = true }.start()
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
        }
    }

    fun code(phone: String): String {
        waitFor { synchronized(codes) { phone in codes } }
        return synchronized(codes) { codes.remove(phone)!! }
    }

    /** A fresh user logged in through the stand-in; returns the phone. */
    fun login(): String {
        val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        Api.post("/v1/auth/sms", JSONObject().put("phone", phone))
        App.settings.token = Api.post("/v1/auth/login", JSONObject().put("phone", phone).put("code", code(phone))).getString("token")
        return phone
    }
}

/** Runs the main looper and waits until [cond] holds (worker threads do real I/O meanwhile). */
fun waitFor(ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A server scripted by the test on a free port; Api.BASE points at it while [block] runs. */
fun scripted(answer: (path: String, body: String) -> Pair<Int, String>, block: () -> Unit) {
    val srv = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    srv.createContext("/") { ex ->
        val (status, text) = answer(ex.requestURI.path, ex.requestBody.bufferedReader().readText())
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    srv.executor = java.util.concurrent.Executors.newCachedThreadPool()
    srv.start()
    val old = System.getProperty("api.base")
    System.setProperty("api.base", "http://127.0.0.1:${srv.address.port}")
    try { block() } finally { System.setProperty("api.base", old); srv.stop(0) }
}

/** Every view under [root], depth first. */
fun views(root: android.view.View): List<android.view.View> =
    listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The TextView under [root] whose text is [t]. */
fun textView(root: android.view.View, t: String) =
    views(root).filterIsInstance<android.widget.TextView>().first { it.text.toString() == t }

fun texts(root: android.view.View) = views(root).filterIsInstance<android.widget.TextView>().joinToString("\n") { it.text.toString() }

/** The windows the service has put over other apps (bubble, card, probes), oldest first. */
fun overlays(svc: OverlayService): List<android.view.View> =
    (org.robolectric.shadow.api.Shadow.extract<Any>(svc.wm) as org.robolectric.shadows.ShadowWindowManagerImpl).views

/** Robolectric keeps a class's statics from test to test: each test starts with no service running and no notice debounced. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class AppTest {
    @org.junit.Before fun noServices() {
        OverlayService.instance = null
        ExploreA11yService.instance = null
        ExploreA11yService.lastPackage = null
        NoticeActivity::class.java.getDeclaredField("lastKey").apply { isAccessible = true }.set(null, "")
    }
}

/** The bubble service, running with overlay permission. */
fun bubbleService(): OverlayService {
    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
    return org.robolectric.Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).get()
}

/** The accessibility service, connected, with [text] as the active window's node tree. */
fun a11y(vararg text: String): ExploreA11yService {
    val svc = org.robolectric.Robolectric.buildService(ExploreA11yService::class.java).create().get()
    org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(svc, "onServiceConnected")
    val root = android.view.accessibility.AccessibilityNodeInfo.obtain()
    text.forEach { t -> shadowOf(root).addChild(android.view.accessibility.AccessibilityNodeInfo.obtain().apply { this.text = t }) }
    shadowOf(svc).setRootInActiveWindow(root)
    return svc
}
