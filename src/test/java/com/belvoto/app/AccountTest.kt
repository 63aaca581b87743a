package com.belvoto.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun logInWithSmsCodeAndConsent() {
        Backend
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = a.window.decorView
        val (phone, code) = views(root).filterIsInstance<EditText>()
        phone.setText("1381234")
        textView(root, "获取验证码").performClick()
        assertEquals("请输入 11 位手机号", ShadowToast.getTextOfLatestToast())
        val number = "137" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        phone.setText(number)
        textView(root, "获取验证码").performClick()
        code.setText(Backend.code(number))
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        waitFor { texts(root).contains("秒后重发") }
        textView(root, "登录").performClick()
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        views(root).filterIsInstance<CheckMark>().single().performClick()
        textView(root, "登录").performClick()
        waitFor { a.isFinishing }
        assertTrue(App.settings.loggedIn && App.settings.dataConsent)
        assertEquals("注册成功，已赠送 50 积分", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun policyLinksOpenInAppPages() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val t = views(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text.contains("隐私政策") }
        val spans = (t.text as SpannableString).getSpans(0, t.text.length, ClickableSpan::class.java)
        spans[1].onClick(t)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Api.BASE + "/privacy", web.getStringExtra("url"))
        val w = Robolectric.buildActivity(WebActivity::class.java, web).setup().get()
        assertFalse(w.isFinishing)
        assertEquals(Api.BASE + "/privacy", shadowOf(views(w.window.decorView).filterIsInstance<android.webkit.WebView>().single()).lastLoadedUrl)
    }

    @Test fun otherHostsLeaveTheInAppPage() {
        val w = Robolectric.buildActivity(WebActivity::class.java,
            Intent().putExtra("url", "https://elsewhere.example/a").putExtra("title", "x")).setup().get()
        assertTrue(w.isFinishing)
        assertEquals(Intent.ACTION_VIEW, shadowOf(w).nextStartedActivity.action)
    }

    @Test fun a401LogsOutOnceAndShowsLogin() {
        Backend
        App.settings.token = "not-a-token"
        repeat(2) { runCatching { Api.get("/v1/me") } }
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertFalse(App.settings.loggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun creditsShowBalanceLedgerAndLogOut() {
        Backend.login()
        Api.post("/v1/feedback/opinion", JSONObject().put("content", "一二三四五六七八九十"))
        val a = Robolectric.buildActivity(CreditsActivity::class.java).setup().get()
        waitFor { texts(a.window.decorView).contains("反馈奖励") }
        val shown = texts(a.window.decorView)
        assertTrue(shown.contains("55") && shown.contains("新用户赠送") && shown.contains("+5") && shown.contains("+50"))
        textView(a.window.decorView, "退出登录").performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !App.settings.loggedIn }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun feedbackIsCheckedAndSent() {
        Backend.login()
        val s = Session("f1", 0, ReadingContext("道可道", null, "", "")).apply { serverId = "srv" }
        FeedbackActivity.open(app, s)
        val a = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val root = a.window.decorView
        assertTrue(texts(root).contains("附带这次探索「道可道」"))
        textView(root, "功能建议").performClick()
        val content = views(root).filterIsInstance<EditText>().first()
        content.setText("太短")
        textView(root, "提交").performClick()
        assertEquals("请至少写 10 个字", ShadowToast.getTextOfLatestToast())
        content.setText("希望能在卡片里直接复制解释的全文")
        textView(root, "提交").performClick()
        waitFor { a.isFinishing }
        assertEquals("感谢反馈，已赠送 5 积分", ShadowToast.getTextOfLatestToast())
        assertEquals(55, App.settings.balance)
    }

    @Test fun noticesShowOnceAndAreMarkedSeen() {
        Backend.login()
        Api.refreshMe()
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == NoticeActivity::class.java.name }
        val intent = shadowOf(app).nextStartedActivity
        Api.refreshMe()
        Thread.sleep(500); waitFor { true }
        assertNull("debounced within 10 s", shadowOf(app).nextStartedActivity)
        val n = Robolectric.buildActivity(NoticeActivity::class.java, intent).setup().get()
        textView(n.window.decorView, "提意见").performClick()
        assertTrue(n.isFinishing)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(n).nextStartedActivity.component!!.className)
        waitFor { Api.get("/v1/me").getJSONArray("notices").length() == 0 }
    }

    @Test fun anErrorBodysNoticeIsShown() {
        Backend
        val notice = JSONObject().put("id", "n402").put("title", "积分不足")
        scripted({ _, _ -> 402 to JSONObject().put("message", "积分不足").put("notice", notice).toString() }) {
            val e = runCatching { Api.post("/v1/explore", JSONObject()) }.exceptionOrNull() as Api.Error
            assertEquals(402, e.status)
        }
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("n402", JSONObject(shadowOf(app).nextStartedActivity.getStringExtra("notice")!!).getString("id"))
    }
}
