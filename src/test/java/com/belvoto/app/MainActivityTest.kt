/*
 * Drives MainActivity with a user logged in through Backend.login(). It covers the redirect when
 * logged out, starting and stopping the bubble, the setup steps, balance and links, reading
 * settings and history. Each step taps a view found by its text, then checks App.settings,
 * App.store or the intent Robolectric records as started. launch() builds a new activity each
 * time, so state written by a tap shows on the next launch.
 */
package com.belvoto.app

import android.provider.Settings as SystemSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings


class MainActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun loggedOutGoesToLogin() {
        val a = launch()
        // With no token the screen finishes at once and starts LoginActivity.
        assertTrue(a.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun bubbleStartsAndStops() {
        Backend.login()
        ShadowSettings.setCanDrawOverlays(true)
        // Paused beforehand, so the first screen shows the stopped state.
        App.settings.bubblePaused = true
        val a = launch()
        val root = a.window.decorView
        assertTrue(texts(root).contains("浮标已停止"))
        textView(root, "启动浮标").performClick()
        assertFalse(App.settings.bubblePaused)
        // The start is only recorded, so the service is created by hand next, and the recreated
        // screen shows the mark in LIVE mode.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(OverlayService::class.java).create()
        a.recreate()
        val live = launch().window.decorView
        assertTrue(views(live).filterIsInstance<MoleMarkView>().single().mode == MoleMarkView.Mode.LIVE)
        textView(live, "停止浮标").performClick()
        assertTrue(App.settings.bubblePaused)
        val stop = shadowOf(app).nextStartedService
        // Stopping is sent to the service as ACTION_STOP and also sets bubblePaused.
        assertEquals(OverlayService.ACTION_STOP, stop.action)
    }

    @Test fun setupStepsLeadToEachPermission() {
        Backend.login()
        val a = launch()
        val root = a.window.decorView
        assertTrue(texts(root).contains("开始之前"))
        val go = views(root).filterIsInstance<android.widget.TextView>().filter { it.text == "去开启" }
        // Three 去开启 buttons, in order: overlay permission, accessibility settings and screen
        // capture.
        assertEquals(3, go.size)
        go[0].performClick()
        assertEquals(SystemSettings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        go[1].performClick()
        assertEquals(SystemSettings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        go[2].performClick()
        assertEquals(ProjectionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Collapsing the setup steps marks onboarding done.
        textView(a.window.decorView, "已完成，收起").performClick()
        assertTrue(App.settings.onboarded)
    }

    @Test fun balanceRefreshesAndLeadsToCreditsAndFeedback() {
        Backend.login()
        val a = launch()
        // A new user's balance shows as 50 once the refresh returns.
        waitFor { texts(a.window.decorView).contains("50") }
        (textView(a.window.decorView, "我的积分").parent as android.view.View).performClick()
        assertEquals(CreditsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        (textView(a.window.decorView, "意见反馈").parent as android.view.View).performClick()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun readingSettingsAreSet() {
        Backend.login()
        val a = launch()
        fun tap(t: String) { textView(a.window.decorView, t).performClick() }
        // Settings rows take the click on the label's grandparent, not on the label.
        fun row(t: String) { (textView(a.window.decorView, t).parent.parent as android.view.View).performClick() }
        tap("高质量"); assertEquals("quality", App.settings.mode)
        tap("专业深入"); assertEquals("专业深入", App.settings.depthLevel)
        val size = App.settings.fontSp
        // A+ raises the font size by one, e.g. 16 becomes 17.
        tap("A+"); assertEquals(size + 1, App.settings.fontSp)
        tap("开"); assertEquals("on", App.settings.einkSetting)
        // Palette reads the e-ink setting, so the screen's colours follow it.
        assertTrue(Palette(a).eink)
        tap("只在阅读 App"); assertEquals("readers", App.settings.bubbleScope)
        row("联网核实"); assertFalse(App.settings.webVerify)
        row("复制后自动解释"); assertFalse(App.settings.autoExploreOnCopy)
        // Tapping a reader package's row removes it from readerApps.
        row("com.qq.reader"); assertFalse("com.qq.reader" in App.settings.readerApps)
        val f = views(a.window.decorView).filterIsInstance<android.widget.EditText>().first { it.contentDescription == "熟悉的领域" }
        // Surrounding spaces are trimmed, so "  历史 " is stored as "历史".
        f.setText("  历史 ")
        ((f.parent as android.view.ViewGroup).getChildAt(1)).performClick()
        assertEquals("历史", App.settings.familiar)
    }

    @Test fun historyReopensAndDeletes() {
        Backend.login()
        // The session is built and saved directly; as a favourite its history row is shown with a
        // ★ prefix.
        val s = Session("h1", 1_700_000_000_000, ReadingContext("道可道", "com.qq.reader", "QQ阅读", "老子"))
        s.quick = "答"; s.favorite = true
        App.store.save(s)
        ShadowSettings.setCanDrawOverlays(true)
        // The service exists without a start command, so that opening a history row can show the
        // card in its window.
        val svc = Robolectric.buildService(OverlayService::class.java).create().get()
        val a = launch()
        val row = textView(a.window.decorView, "★ 道可道")
        (row.parent.parent as android.view.View).performClick()
        assertTrue(texts(overlays(svc).last()).contains("「道可道」"))
        textView(a.window.decorView, "删除").performClick()
        // Deleting removes the session from the store and its row from the screen.
        assertTrue(App.store.list().isEmpty())
        assertFalse(texts(a.window.decorView).contains("道可道"))
    }
}
