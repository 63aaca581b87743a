/*
 * Drives Pipeline and Api end to end against a scripted server whose handler maps each request
 * path and JSON body to a status and a response text. Each test starts a Session's pipeline and
 * polls until the session's flags settle. It then checks the session fields and the requests the
 * server recorded. Those request lists are guarded by synchronized because the handler writes them
 * while the test reads them. sse builds the event-stream bodies, session makes a fresh session,
 * and run registers and starts its pipeline.
 */
package com.belvoto.app

import java.io.IOException
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pipeline's reconnect, resume, onLost, retry and cancel, and Api's streams and errors, against scripted servers. */
class PipelineTest : AppTest() {
    /**
     * Each triple becomes one event of id, event and data lines closed by a blank line, e.g.
     * Triple(1, "session", "{}") gives "id: 1\nevent: session\ndata: {}\n\n".
     */
    private fun sse(vararg e: Triple<Int, String, String>) = e.joinToString("") { (id, ev, d) -> "id: $id\nevent: $ev\ndata: $d\n\n" }

    /**
     * The nanoTime suffix keeps session ids distinct within and across tests.
     */
    private fun session() = Session("c" + System.nanoTime(), 0, ReadingContext("非常道", null, "", ""))
    /**
     * The latch of count zero is already open; registering before start lets Pipeline.of(s) return
     * this same instance, and the token is set before the first request.
     */
    private fun run(s: Session) = Pipeline(s, CountDownLatch(0)).also { Pipeline.register(s, it); App.settings.token = "t"; it.start() }

    /**
     * The first stream stops after event 2 with no done event, so the pipeline must post
     * /v1/explore/resume with the server id from the session event and after = 2, the last id
     * seen. The second body carries on the quick text, and deep_done with light true marks deep as
     * skipped.
     */
    @Test fun aBrokenStreamResumesAfterTheLastEvent() {
        val bodies = ArrayList<Pair<String, JSONObject>>()
        scripted({ path, body ->
            synchronized(bodies) { bodies += path to JSONObject(body) }
            200 to if (path == "/v1/explore") sse(Triple(1, "session", "{\"id\":\"srv\",\"balance\":9}"), Triple(2, "quick", "{\"delta\":\"前半\"}"))
            else sse(Triple(3, "quick", "{\"delta\":\"后半\"}"), Triple(4, "quick_done", "{\"ok\":true}"),
                Triple(5, "deep_done", "{\"ok\":true,\"light\":true}"), Triple(6, "done", "{\"balance\":8}"))
        }) {
            val s = session(); run(s)
            // Waiting for balance 8, sent by the final done event, ensures every event was
            // handled; the session event's 9 must be replaced.
            waitFor { s.deepDone && App.settings.balance == 8 }
            assertEquals("前半后半", s.quick)
            assertTrue(s.deepSkipped)
            val (path, resume) = synchronized(bodies) { bodies.last() }
            assertEquals("/v1/explore/resume", path)
            assertEquals("srv explore 2", "${resume.getString("session_id")} ${resume.getString("run")} ${resume.getInt("after")}")
        }
    }

    /**
     * The resume answer begins with a snapshot holding the whole state, not deltas: quick takes
     * its text, a failed deep yields the deep error, and retry_left deep 1 must show as
     * deepRetries 2 with a retry still open.
     */
    @Test fun aResumeSnapshotReplacesTheState() {
        scripted({ path, _ ->
            200 to if (path == "/v1/explore") sse(Triple(1, "session", "{\"id\":\"srv\"}"))
            else sse(Triple(9, "snapshot", "{\"quick\":\"全文\",\"deep\":\"\",\"failed\":[\"deep\"],\"retry_left\":{\"deep\":1},\"followups\":[\"再问\"]}"),
                Triple(10, "done", "{\"failed\":[\"deep\"],\"retry_left\":{\"deep\":1}}"))
        }) {
            val s = session(); run(s)
            waitFor { s.deepDone }
            assertEquals("全文" to "深度解析失败", s.quick to s.deepError)
            assertEquals(listOf("再问"), s.followups)
            assertEquals(2 to true, s.deepRetries to s.deepRetryable)
            assertTrue(Pipeline.of(s).canRetry(Pipeline.Stage.DEEP))
        }
    }

    /**
     * Every post gets 200 with an empty body, so no event ever arrives; four /v1/explore attempts
     * are expected before both stages fail with "网络中断" and lostRun is "start", hence the 20 second
     * wait.
     */
    @Test fun aStreamLostForGoodCanBeRetriedFromTheStart() {
        val posts = ArrayList<String>()
        scripted({ path, _ -> synchronized(posts) { posts += path }; 200 to "" }) {
            val s = session(); val p = run(s)
            waitFor(20_000) { s.quickDone }
            assertEquals(4, synchronized(posts) { posts.count { it == "/v1/explore" } })
            assertTrue(s.quickError.startsWith("网络中断") && s.deepError.startsWith("网络中断"))
            assertEquals("start", s.lostRun)
            // Retrying resets quickDone and must send exactly one more post, making five.
            assertTrue(p.retry(Pipeline.Stage.QUICK))
            assertFalse(s.quickDone)
            waitFor { synchronized(posts) { posts.size } == 5 }
            Pipeline.release(s.id)
        }
    }

    /**
     * A 402 ends quick with the server's message and skips deep with no reconnect. Retry is
     * refused until the session has a server id and quickRetryable is set; then /v1/explore/retry
     * answers 409, whose message becomes quickError, with quickRetries at 3.
     */
    @Test fun httpErrorsEndTheStageWithoutReconnecting() {
        scripted({ path, _ ->
            if (path == "/v1/explore/retry") 409 to "{\"code\":\"retry_limit\",\"message\":\"用完了\"}"
            else 402 to "{\"message\":\"积分不足\"}"
        }) {
            val s = session(); val p = run(s)
            waitFor { s.quickDone }
            assertEquals("积分不足", s.quickError)
            assertTrue(s.deepDone && s.deepSkipped)
            assertFalse(p.retry(Pipeline.Stage.QUICK))
            s.serverId = "srv"; s.quickRetryable = true
            assertTrue(p.retry(Pipeline.Stage.QUICK))
            waitFor { s.quickDone }
            assertEquals("用完了" to 3, s.quickError to s.quickRetries)
        }
    }

    /**
     * The explore request sleeps 3 seconds so the release lands while work is open; the unfinished
     * deep step gets the closed-window message and the cancel reply's balance 3 is applied.
     */
    @Test fun cancelClosesUnfinishedStepsAndTellsTheServerOnlyWhenWorkRan() {
        val posts = ArrayList<String>()
        scripted({ path, _ ->
            synchronized(posts) { posts += path }
            if (path == "/v1/explore") { Thread.sleep(3000); 200 to "" } else 200 to "{\"balance\":3}"
        }) {
            // A pipeline that never ran must not post a cancel, which the final request list
            // checks.
            val idle = session(); Pipeline.of(idle).cancel()
            val s = session(); s.serverId = "srv"; run(s)
            waitFor { synchronized(posts) { "/v1/explore" in posts } }
            Pipeline.release(s.id)
            assertEquals("浮窗关闭了，这一步没有完成", s.deepError)
            waitFor { App.settings.balance == 3 }
            // Only one explore and one cancel are expected, so the cancel seen came from s alone.
            assertEquals(listOf("/v1/explore", "/v1/explore/cancel"), synchronized(posts) { posts.filter { it.startsWith("/v1/explore") } })
        }
    }

    /**
     * The handler branches on the body's retry flag. The first ask gets a partial answer, then an
     * error event, which must set chatError and clear chatStreaming. The retry's answer has its
     * followups tag split off, leaving "答" as the second chat entry.
     */
    @Test fun followUpsStreamAndTheirErrorsEndTheRun() {
        scripted({ _, body ->
            if (JSONObject(body).getBoolean("retry")) 200 to sse(Triple(1, "answer", "{\"delta\":\"答<followups>[\\\"再\\\"]</followups>\"}"), Triple(2, "done", "{}"))
            else 200 to sse(Triple(1, "answer", "{\"delta\":\"半\"}"), Triple(2, "error", "{\"message\":\"模型忙\",\"retry\":true}"))
        }) {
            val s = session(); s.serverId = "srv"; App.settings.token = "t"
            val p = Pipeline.of(s)
            p.ask("为什么？", deepThink = true)
            waitFor { s.chatError.isNotBlank() }
            assertEquals("模型忙" to "", s.chatError to s.chatStreaming)
            assertTrue(p.canRetry(Pipeline.Stage.CHAT))
            p.retry(Pipeline.Stage.CHAT)
            waitFor { s.chat.size == 2 }
            assertEquals("assistant" to "答", s.chat[1])
            assertEquals(listOf("再"), s.followups)
        }
    }

    /**
     * The second event's id "zz" leaves the id at 7, its missing event name becomes "message", and
     * "not json" arrives as {}. The comment line is skipped, and the last event is delivered
     * without a closing blank line.
     */
    @Test fun streamEventsAreParsedLineByLine() {
        scripted({ _, _ -> 200 to "id: 7\nevent: a\ndata: {\"x\":1}\n\nid: zz\ndata: not json\n\n: comment\nevent: b\ndata: {}\n" }) {
            val got = ArrayList<String>()
            Api.stream("/s", JSONObject(), Api.Conn()) { id, ev, d -> got += "$id $ev $d" }
            assertEquals(listOf("7 a {\"x\":1}", "7 message {}", "7 b {}"), got)
            // A connection cancelled before streaming must make stream throw IOException.
            val c = Api.Conn().apply { cancel() }
            assertTrue(runCatching { Api.stream("/s", JSONObject(), c) { _, _, _ -> } }.exceptionOrNull() is IOException)
        }
    }

    /**
     * A 500 with an HTML body yields a generic message, while a JSON error keeps status, code and
     * message; neither may start an activity.
     */
    @Test fun errorsCarryTheServersWordsOrAPlainOne() {
        scripted({ path, _ -> if (path == "/a") 500 to "<html>" else 429 to "{\"code\":\"slow\",\"message\":\"慢点\"}" }) {
            val e = runCatching { Api.get("/a") }.exceptionOrNull() as Api.Error
            assertEquals("服务器暂时不可用，请稍后再试", e.message)
            val f = runCatching { Api.get("/b") }.exceptionOrNull() as Api.Error
            assertEquals("429 slow 慢点", "${f.status} ${f.code} ${f.message}")
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        }
    }
}
