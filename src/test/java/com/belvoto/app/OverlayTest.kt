/*
 * Covers the floating bubble and the ways OverlayService gets text: touches on BubbleView, the
 * foreground app and scope that the accessibility service reports, clipboard copies and
 * screen-capture grants. Touches are sent as MotionEvents, and main-looper time is advanced with
 * idleFor so long-press, doze and debounce delays pass. Tests that end in an exploration log in
 * through Backend and then read svc.current and the newest overlay. Android version and system
 * behaviour are changed with reflection, a shadow and a proxy binder, and each test starts from
 * AppTest's reset statics.
 */
package com.belvoto.app

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class OverlayTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Copies [text]. The host stamps clips with its own clock, which starts near 0: it is set to the wall clock first. */
    private fun copy(text: String) {
        // Advancing by wall time minus uptime makes the two equal, e.g. uptime 100 and wall
        // 1,000,000 gives an advance of 999,900.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
    }

    /**
     * single() fails if the service shows no bubble or more than one.
     */
    private fun bubble(svc: OverlayService) = overlays(svc).filterIsInstance<BubbleView>().single()

    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0).apply { setLocation(x, y) })

    private fun event(type: Int, pkg: String, text: String) = AccessibilityEvent(type).apply {
        packageName = pkg; this.text.add(text)
    }

    @Test fun bubbleShowsWithStopNotificationAndOpensAppOnLongPress() {
        val svc = bubbleService()
        // The foreground notification has one action, 停止, whose intent carries ACTION_STOP.
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("停止", n.actions.single().title)
        assertEquals(OverlayService.ACTION_STOP, shadowOf(n.actions.single().actionIntent).savedIntent.action)
        val b = bubble(svc)
        touch(b, MotionEvent.ACTION_DOWN, 10f, 10f)
        // Holding for 700 ms of looper time before release counts as a long press, which opens
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        touch(b, MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun bubbleDragsDocksAndDozes() {
        val svc = bubbleService()
        val b = bubble(svc)
        touch(b, MotionEvent.ACTION_DOWN, 500f, 300f)
        // Dragging from x 500 to x 0 and releasing there docks the bubble on the left, saved in
        // the "bubble" preferences under "side".
        touch(b, MotionEvent.ACTION_MOVE, 0f, 340f)
        touch(b, MotionEvent.ACTION_UP, 0f, 340f)
        assertEquals("left", svc.getSharedPreferences("bubble", 0).getString("side", null))
        // After 4 s without touches the bubble dozes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0.6f, b.alpha, 0.01f) // idle: dozes half off the edge
        // Half its width is off screen, e.g. a width of 120 gives x = -60.
        assertEquals(-(b.layoutParams as android.view.WindowManager.LayoutParams).width / 2, (b.layoutParams as android.view.WindowManager.LayoutParams).x)
    }

    @Test fun bubbleFollowsTheForegroundAppAndScope() {
        val svc = bubbleService()
        a11y()
        val b = bubble(svc)
        // Reports visibility after the foreground change has been handled on the main looper.
        fun shown(pkg: String): Boolean { svc.onForegroundChanged(pkg); shadowOf(Looper.getMainLooper()).idle(); return b.visibility == View.VISIBLE }
        assertTrue(shown("com.example.notes"))
        // The second package hides the bubble even under the default scope.
        assertTrue(!shown("com.icbc.mobile"))
        App.settings.bubbleScope = "readers"
        // Under the "readers" scope only reader packages show it.
        assertTrue(!shown("com.example.notes"))
        assertTrue(shown("com.qq.reader"))
    }

    @Test fun tapExploresFreshClipboardTextEndToEnd() {
        Backend.login()
        val svc = bubbleService()
        copy("道可道，非常道")
        val b = bubble(svc)
        touch(b, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(b, MotionEvent.ACTION_UP, 10f, 10f)
        // A tap with no movement explores text copied just before; 1.5 s lets the clipboard read
        // and the request start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val s = svc.current!!
        waitFor { s.deepDone }
        assertEquals("道可道，非常道", s.ctx.selection)
        assertTrue(s.quick.contains("道可道") && s.deep.isNotBlank() && s.followups.size == 3)
        val card = texts(overlays(svc).last())
        assertTrue(card.contains("「道可道，非常道」") && card.contains("接着问"))
        // One exploration takes a new user's 50 down to 48.
        assertEquals(48, App.settings.balance)
        assertEquals(s.quick, App.store.get(s.id)!!.quick)
    }

    @Test fun exploreTakesContextFromTheNodeTree() {
        Backend.login()
        val svc = bubbleService()
        // The selection comes from the second node, so the paragraph is taken from the node that
        // contains it.
        a11y("第一章", "道可道，非常道。名可名，非常名。无名天地之始，有名万物之母。", "故常无欲，以观其妙；常有欲，以观其徼。此两者同出而异名，同谓之玄。")
        svc.explore("名可名，非常名", "com.tencent.weread", force = true)
        val s = svc.current!!
        waitFor { s.quickDone }
        assertEquals("文字节点", s.ctx.source)
        assertTrue(s.ctx.paragraph.contains("无名天地之始"))
        assertTrue(s.quick.contains("放回原文看"))
    }

    /**
     * Uses the shadow below, so every screenshot request throws SecurityException.
     */
    @Test @Config(shadows = [RefusedScreenshot::class])
    fun aPageTheSystemRefusesToCaptureIsToldUnread() {
        val svc = bubbleService()
        a11y()
        svc.explorePage("com.tencent.weread")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The refusal is reported to the user as a toast rather than failing.
        assertEquals("这一页读不到文字，请复制后再点我", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aNewScreenCaptureGrantKeepsRunningAfterTheOldOneStops() {
        val svc = bubbleService()
        // A grant as the system hands it: a projection whose stop tells its callback, as the system's does.
        fun grant(): Intent {
            var callback: IMediaProjectionCallback? = null
            // The proxy records the callback on start and calls onStop on stop, and
            // applyVirtualDisplayFlags returns its argument unchanged.
            val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
                when (m.name) {
                    "start" -> callback = a[0] as IMediaProjectionCallback
                    "stop" -> callback?.onStop()
                    "applyVirtualDisplayFlags" -> return@newProxyInstance a[0]
                }
                // Every other call gets a default for its return type: true, 0 or null.
                if (m.returnType == Boolean::class.javaPrimitiveType) true else if (m.returnType == Int::class.javaPrimitiveType) 0 else null
            }
            // queryLocalInterface hands back the proxy, so the projection built from this binder
            // calls it directly.
            val binder = object : Binder() { override fun queryLocalInterface(d: String) = impl as IInterface }
            val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
            return Intent(svc, OverlayService::class.java).setAction(OverlayService.ACTION_PROJECTION)
                .putExtra(OverlayService.EXTRA_CODE, Activity.RESULT_OK).putExtra(OverlayService.EXTRA_DATA, data)
        }
        svc.onStartCommand(grant(), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(svc.hasProjection())
        // A second grant stops the first projection, whose callback fires; the service must still
        // hold the new one.
        svc.onStartCommand(grant(), 0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(svc.hasProjection())
    }

    @Test fun windowChangesTrackTheForegroundApp() {
        val svc = bubbleService()
        val a = a11y()
        a.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.xrz.ebook", "红楼梦"))
        // A system UI window does not replace the last reading app.
        a.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.systemui", ""))
        assertEquals("com.xrz.ebook", ExploreA11yService.lastPackage)
        // The window event's text is kept as the title for that package.
        assertEquals("红楼梦", ExploreA11yService.titles["com.xrz.ebook"])
        a.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.icbc.mobile", ""))
        shadowOf(Looper.getMainLooper()).idle()
        // A window change to this package hides the bubble once the main looper runs.
        assertEquals(View.GONE, bubble(svc).visibility)
    }

    @Test fun copyClickInAReaderExploresTheCopiedText() {
        Backend.login()
        val svc = bubbleService()
        val a = a11y()
        copy("名可名，非常名")
        // A click on 复制 in a reader app starts an exploration of what was just copied.
        a.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.qq.reader", "复制"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("名可名，非常名", svc.current!!.ctx.selection)
    }

    @Test fun copyOnAndroid9ExploresThroughTheClipboardListener() {
        Backend.login()
        // SDK_INT is forced to 28, where the clipboard listener explores copies, and restored to
        // 35 in finally for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val svc = bubbleService()
            copy("无名天地之始")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            assertEquals("无名天地之始", svc.current!!.ctx.selection)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test fun loggedOutExploreSendsToTheApp() {
        val svc = bubbleService()
        svc.explore("道", null)
        // With no token, explore makes no session and opens MainActivity.
        assertNull(svc.current)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}

/** The system refuses a screenshot to a service whose config doesn't declare the capability. */
@Implements(AccessibilityService::class)
class RefusedScreenshot : ShadowAccessibilityService() {
    @Implementation
    override fun takeScreenshot(displayId: Int, executor: java.util.concurrent.Executor, cb: AccessibilityService.TakeScreenshotCallback): Unit =
        throw SecurityException("Services don't have the capability of taking the screenshot.")
}
