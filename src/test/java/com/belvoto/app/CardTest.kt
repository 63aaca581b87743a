/*
 * Exercises the explanation card that OverlayService puts over other apps, end to end against the
 * backend run by Backend or a server scripted by a single test. Most tests go through explored(),
 * which logs in, starts the bubble, gives the accessibility service a page, explores a selection
 * and waits for the deep stage and the server id. They then act on the newest overlay window
 * through views found by text or content description. Assertions read both the Session that
 * svc.current holds and the card's text, using waitFor wherever a worker thread sets the value.
 * Tests that use scripted() set a token directly instead of logging in.
 */
package com.belvoto.app

import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

class CardTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The page the node tree carries; every selection the tests pick occurs in it, including the
     * quoted 玄之又玄 that readThePageAndPickAHardPoint expects as the first hard point.
     */
    private val page = "道可道，非常道。名可名，非常名。无名天地之始，有名万物之母。故常无欲，以观其妙；常有欲，以观其徼。“玄之又玄”，众妙之门。"
    /**
     * Set by explored() or by a test before card is read.
     */
    private lateinit var svc: OverlayService

    /** Logged in, bubble running, the accessibility service reading [page]; explores [sel] and waits for the answer. */
    private fun explored(sel: String = "名可名，非常名"): Session {
        Backend.login()
        svc = bubbleService()
        a11y(page)
        svc.explore(sel, "com.tencent.weread", force = true)
        val s = svc.current!!
        // Waiting for the server id as well as the deep stage means taps that talk to the server
        // for this session, such as rating and feedback, have an id to send.
        waitFor { s.deepDone && s.serverId.isNotBlank() }
        return s
    }

    /**
     * overlays() lists windows oldest first, so the last one is the card that is open now.
     */
    private val card get() = overlays(svc).last()
    private fun tap(t: String) = textView(card, t).performClick()
    private fun field(label: String) = views(card).filterIsInstance<EditText>().first { it.contentDescription == label }
    /**
     * The button for a field is the second child of the field's parent, so this only works while
     * each field comes first in its row and its button second.
     */
    private fun action(label: String) = (field(label).parent as View).let { (it as android.view.ViewGroup).getChildAt(1) }

    /** Selects [part] of an answer and picks the selection menu's item, as a reader does. */
    private fun select(tv: TextView, part: String) {
        // part must occur in the text, or indexOf gives -1 and the selection is wrong.
        val i = tv.text.indexOf(part)
        Selection.setSelection(tv.text as Spannable, i, i + part.length)
        // Every method is empty because the card's callback only needs some mode object to be
        // passed in.
        val mode = object : ActionMode() {
            override fun setTitle(t: CharSequence?) {}
            override fun setTitle(r: Int) {}
            override fun setSubtitle(t: CharSequence?) {}
            override fun setSubtitle(r: Int) {}
            override fun setCustomView(v: View?) {}
            override fun invalidate() {}
            override fun finish() {}
            override fun getMenu(): Menu? = null
            override fun getTitle(): CharSequence? = null
            override fun getSubtitle(): CharSequence? = null
            override fun getCustomView(): View? = null
            override fun getMenuInflater(): MenuInflater? = null
        }
        // Menu item id 1 is the one the card's callback handles; digIntoPartOfAnAnswer shows it
        // starting a child exploration of the selected part.
        tv.customSelectionActionModeCallback.onActionItemClicked(mode, RoboMenuItem(1))
    }

    @Test fun followUpQuestionsStreamIntoTheChat() {
        val s = explored()
        textView(card, s.followups[0]).performClick()
        // Each question adds a user entry and an assistant entry, so one follow-up makes 2 entries
        // and the typed question makes 4.
        waitFor { s.chat.size == 2 }
        field("追问").setText("为什么说非常名？")
        views(card).filterIsInstance<CheckMark>().first().let { (it.parent as View).performClick() }
        action("追问").performClick()
        waitFor { s.chat.size == 4 }
        assertEquals("assistant" to s.chat[3].second, s.chat[3])
        assertTrue(s.chat[3].second.contains("多想一层"))
        assertTrue(texts(card).contains("问：为什么说非常名？"))
    }

    @Test fun aFailedStageIsRetried() {
        val s = explored()
        // The fields are set by hand to show a quick stage that failed but can be retried, and
        // changed() redraws the card; idling then lets the 重试 button appear.
        s.quick = ""; s.quickError = "速答失败"; s.quickRetryable = true; s.changed()
        shadowOf(Looper.getMainLooper()).idle()
        tap("重试")
        waitFor { s.quickDone && s.quick.isNotBlank() }
        assertEquals(1, s.quickRetries)
        assertEquals("", s.quickError)
    }

    @Test fun aRefusedExplorationShowsTheRefusalAndNoDeepPart() {
        // The 402 body's message is what the card is expected to show.
        scripted({ _, _ -> 402 to "{\"message\":\"积分不足，这次需要 5 积分\"}" }) {
            App.settings.token = "t"
            svc = bubbleService()
            svc.explore("名可名，非常名", null, force = true)
            waitFor { texts(card).contains("积分不足，这次需要 5 积分") }
        }
        // After a refusal neither the shallow verdict nor the deep section may appear.
        assertFalse(texts(card).contains("这句比较浅") || texts(card).contains("深度解析"))
    }

    @Test fun ratingIsSentAndShown() {
        val s = explored()
        tap("没帮助")
        // rated is set on the worker; the message reaches the main thread after it
        waitFor { s.rated == "unhelpful" && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("感谢反馈，我们会改进这类解释", ShadowToast.getTextOfLatestToast())
    }

    @Test fun reExploreWithAHintAndAddAPage() {
        val s = explored()
        field("解释得不对？写一句提示").setText("这里讲的是命名")
        action("解释得不对？写一句提示").performClick()
        val again = svc.current!!
        // Re-exploring with a hint makes a new Session rather than updating the old one.
        assertNotSame(s, again)
        // The hint is put in front of the paragraph, followed by a newline.
        assertTrue(again.ctx.paragraph.startsWith("这里讲的是命名\n"))
        waitFor { again.quickDone }
        tap("补充一页")
        shadowOf(Looper.getMainLooper()).idle()
        // 补充一页 prepends a marked copy of the page to the context's screen text.
        assertTrue(svc.current!!.ctx.screenText.startsWith("【补充的一页】\n$page"))
    }

    @Test fun digIntoPartOfAnAnswer() {
        val s = explored()
        val answer = views(card).filterIsInstance<TextView>().first { it.isTextSelectable && it.text.contains("逐层拆解") }
        select(answer, "非常名")
        val child = svc.current!!
        assertEquals("非常名", child.ctx.selection)
        assertEquals("上一级回答", child.ctx.source)
        // The parent path joins the parent's selection and the selected part with " › ".
        assertEquals("名可名，非常名 › 非常名", child.ctx.parentPath)
        // The child keeps the parent plan's core question.
        assertEquals(s.plan!!.getString("core_question"), child.ctx.parentQuestion)
        waitFor { texts(card).contains("这句比较浅，不需要深度解析") }
    }

    @Test fun feedbackFavouriteAndBookTitle() {
        val s = explored()
        tap("收藏")
        // The favourite is stored in App.store and shown on the card.
        assertTrue(App.store.get(s.id)!!.favorite && texts(card).contains("已收藏"))
        tap("反馈")
        // Feedback opens FeedbackActivity with the session's server id, not its local id.
        assertEquals(s.serverId, shadowOf(app).nextStartedActivity.getStringExtra(FeedbackActivity.EXTRA_SESSION))
        field("这个 App 里在读的书").setText("道德经")
        action("这个 App 里在读的书").performClick()
        // The book title is kept per package.
        assertEquals("道德经", App.settings.bookTitle("com.tencent.weread"))
    }

    @Test fun minimiseRestoreAndCloseReleasingThePipeline() {
        // Referring to Backend runs its init, which starts the backend if nothing listens on its
        // port.
        Backend
        val seen = ArrayList<String>()
        scripted({ path, _ ->
            seen += path
            // The explore call holds for 1.5 s and then sends one session event; every other path
            // answers with a balance of 7.
            if (path == "/v1/explore") { Thread.sleep(1500); 200 to "id: 1\nevent: session\ndata: {\"id\":\"srv9\"}\n\n" }
            else 200 to JSONObject().put("balance", 7).toString()
        }) {
            App.settings.token = "t"
            svc = bubbleService()
            svc.explore("非常道", null, force = true)
            // 300 ms of looper time shows the card while the explore request is still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            val s = svc.current!!
            val win = card
            views(win).filterIsInstance<ChevronView>().single().performClick()
            // Minimising removes the card's window from the window manager; restore() adds the
            // same window back.
            assertTrue(svc.card.isMinimized && win !in overlays(svc))
            svc.card.restore()
            assertTrue(win in overlays(svc))
            // Closing is only tested once the server id is known, so there is an id to cancel.
            waitFor { s.serverId == "srv9" }
            textView(win, "关闭").performClick()
            assertFalse(win in overlays(svc))
            waitFor { "/v1/explore/cancel" in seen }
            // Closing ends the pipeline: a cancel request is sent, the session records why the
            // stage stopped, and the balance is refreshed from the scripted 7.
            assertEquals("浮窗关闭了，这一步没有完成", s.quickError)
            waitFor { App.settings.balance == 7 }
        }
    }

    @Test fun readThePageAndPickAHardPoint() {
        explored()
        svc.explorePage("com.tencent.weread")
        // Reading the page fills the card with TermRow entries once the request returns.
        waitFor { views(card).any { it is TermRow } }
        val rows = views(card).filterIsInstance<TermRow>()
        assertTrue(texts(card).contains("引文"))
        rows[0].performClick()
        assertEquals("玄之又玄", svc.current!!.ctx.selection)
    }

    @Test fun withNoHardPointsThePageItselfIsPicked() {
        explored()
        // An empty item list makes the card show the page text itself as something to select from.
        scripted({ _, _ -> 200 to "{\"items\":[]}" }) {
            svc.explorePage("com.tencent.weread")
            waitFor { views(card).any { it is TextView && it.text.toString() == page } }
        }
        select(views(card).filterIsInstance<TextView>().first { it.text.toString() == page }, "无名天地之始")
        assertEquals("无名天地之始", svc.current!!.ctx.selection)
    }
}
