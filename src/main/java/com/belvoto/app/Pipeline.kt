/*
 * Runs the network work for one explanation session and mirrors the server's progress into the
 * shared Session. start streams the first quick-and-deep exploration, ask and retry stream
 * follow-ups or rerun failed stages, and rate sends feedback, each on its own daemon thread. Every
 * stream goes through runStream, which reconnects with growing pauses and resumes after the last
 * sequence number it saw, passing each event to onEvent, which updates and saves the Session.
 * Streams that fail for good end in onHttpError or onLost, and onLost leaves lostRun/lostAfter so
 * that retry can continue from that point. cancel sets a flag that all loops check and aborts
 * every connection handed out by newConn.
 */
package com.belvoto.app

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Owns the network workers for ONE exploration session.
 * Workers are daemon threads; cancel() cuts their live connections.
 */
class Pipeline(private val session: Session, private val contextReady: CountDownLatch) {

    private val settings: Settings = App.settings
    /**
     * Counts runStream calls that are inside their try block. It is raised on entry and lowered in
     * finally, so it stays balanced when a stream throws, and cancel reads it to decide whether
     * work was really cut.
     */
    private val running = AtomicInteger(0)
    /**
     * Entries are only ever added here, under synchronized(conns), because workers add while
     * cancel iterates. cancel calls cancel on every entry.
     */
    private val conns = ArrayList<Api.Conn>()
    /**
     * Volatile so worker threads see a cancel made on another thread. Nothing in this class resets
     * it, so after cancel every later retry returns false.
     */
    @Volatile
    private var cancelled = false
    /**
     * Read only by the CHAT branch of retry, so a resent question keeps the mode of the last ask.
     */
    @Volatile
    private var lastDeepThink = false   // remembered so a retried ask keeps the mode
    /**
     * elapsedRealtime of the last notification from throttled. Starting at 0 makes the first
     * streamed delta notify at once.
     */
    private var lastNotify = 0L

    // cancel() дёргает все живые соединения
    private fun newConn(): Api.Conn = Api.Conn().also { synchronized(conns) { conns.add(it) } }

    // E-ink pacing: longer gap between UI notifications while streaming.
    private val notifyGapMs get() = if (settings.eink) 1500L else 150L

    /**
     * The thread is started at once and no handle is kept. As a daemon it does not keep the
     * process alive.
     */
    private fun worker(block: () -> Unit) = Thread(block, "explore").apply { isDaemon = true }.start()

    /**
     * Only streaming deltas go through here. With e-ink on (1500 ms gap) and lastNotify at 10000,
     * a delta at 10800 is skipped and one at 11600 notifies. Terminal events call
     * session.changed() directly, so the final state is still published.
     */
    private fun throttled() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastNotify >= notifyGapMs) { lastNotify = now; session.changed() }
    }

    private fun save() = App.store.save(session)

    /** Explicit cancel: cuts live streams and, if anything was running, the server-side work. */
    fun cancel() {
        // Read before cancelled is set, so it reflects the streams that were live when cancel was
        // called.
        val wasRunning = running.get() > 0
        cancelled = true
        // рвём живые соединения к сайту
        synchronized(conns) { conns.forEach { it.cancel() } }
        // реально резали работу => «этот шаг погиб», а не вечное «идёт» на экране
        if (wasRunning) {
            // A stage that is not done is marked done so the screen stops showing it as in
            // progress. The error is set only when no text arrived; partial text stays as the
            // result.
            if (!session.quickDone) {
                session.quickDone = true
                if (session.quick.isBlank()) {
                    session.quickError = "浮窗关闭了，这一步没有完成"; session.quickRetryable = false
                }
            }
            if (!session.deepDone) {
                session.deepDone = true
                if (session.deep.isBlank()) {
                    session.deepError = "浮窗关闭了，这一步没有完成"; session.deepRetryable = false
                }
            }
            // A trailing user message with no error means an answer was in flight. Its partial
            // streamed text is dropped.
            if (session.chat.lastOrNull()?.first == "user" && session.chatError.isBlank()) {
                session.chatError = "浮窗关闭了，这一步没有完成"; session.chatRetryable = false
                session.chatStreaming = ""
            }
            session.changed(); save()
        }
        // резать серверную работу — только если что-то реально шло; запрос идёт в отдельном потоке
        if (wasRunning && session.serverId.isNotBlank()) worker {
            runCatching {
                Api.post("/v1/explore/cancel", JSONObject().put("session_id", session.serverId))
                    .let { if (it.has("balance")) settings.balance = it.optInt("balance") }
            }
        }
    }

    // ---- quick + deep exploration stream ----

    fun start() {
        App.store.register(session)
        worker {
            // The result of await is ignored, so after at most 6 s the request is sent even if the
            // context latch never opened.
            contextReady.await(6, TimeUnit.SECONDS)
            if (cancelled) return@worker
            runStream("explore", "/v1/explore", exploreBody())
        }
    }

    /**
     * Each context field is cut to a fixed length; for example, a 5000-character selection sends
     * only its first 2000 characters.
     */
    private fun exploreBody() = JSONObject()
        .put("ctx", JSONObject()
            .put("selection", session.ctx.selection.take(2000))
            .put("app", session.ctx.appLabel.take(40))
            .put("book", session.ctx.book.take(120))
            .put("paragraph", session.ctx.paragraph.take(1200))
            .put("screen", session.ctx.screenText.take(6000))
            .put("source", session.ctx.source.take(20))
            .put("parent_path", session.ctx.parentPath.take(200))
            .put("parent_question", session.ctx.parentQuestion.take(200)))
        .put("mode", settings.mode)
        .put("profile", settings.readerProfile().take(300))
        .put("web_verify", settings.webVerify)
        .put("client_id", session.id)

    /**
     * after is the last sequence number received, so the server replays only later events.
     */
    private fun resumeBody(run: String, after: Int) = JSONObject()
        .put("session_id", session.serverId)
        .put("run", run)
        .put("after", after)

    /**
     * Общий стрим (explore / followup / retry). Оборвался посреди — переподключаемся
     * с паузой, а при известном serverId дотягиваем хвост через /v1/explore/resume;
     * исчерпали попытки — onLost, дальше только явный retry.
     */
    private fun runStream(run: String, path0: String, body0: JSONObject, after0: Int = 0) {
        // These start as the original request. After a failed attempt they switch to the resume
        // request once a server id is known, which a "session" event may have supplied during the
        // first attempt.
        var path = path0
        var body = body0
        running.incrementAndGet()
        try {
            var after = after0
            var attempt = 0
            while (!cancelled) {
                var terminal = false
                try {
                    // Each attempt gets a fresh connection that is registered so that cancel can
                    // abort it. Positive sequence numbers move the resume point forward.
                    Api.stream(path, body, newConn()) { seq, ev, d ->
                        if (seq > 0) after = seq
                        if (ev == "done" || ev == "cancelled") terminal = true
                        // для followup event:error — тоже терминал
                        if (run == "followup" && ev == "error") terminal = true
                        onEvent(run, ev, d)
                    }
                    // If the stream closed cleanly without a final event, control falls through to
                    // the reconnect step.
                    if (terminal) return
                    if (cancelled) return
                    // стрим закончился без терминального события: переподключаемся
                } catch (e: Api.Error) {
                    // HTTP-level errors are not retried. They are reported, unless cancelled, and
                    // the stream ends.
                    if (!cancelled) onHttpError(run, e)
                    return
                } catch (e: IOException) {
                    // An IOException is a dropped connection and leads to a reconnect unless the
                    // pipeline was cancelled.
                    if (cancelled) return
                }
                val next = attempt + 1
                // With MAX_RETRY 3, attempts 0, 1 and 2 each reconnect; when attempt is 3, next is
                // 4 and onLost runs. That is the first try plus three reconnections.
                if (next > MAX_RETRY) { onLost(run, after); return }
                // attempt 0 sleeps 1000 ms, 1 sleeps 2000, 2 sleeps 4000. Cancel does not
                // interrupt the sleep; the while condition checks the flag afterwards.
                Thread.sleep(1000L shl attempt)   // 1s, 2s, 4s
                // Without a server id there is nothing to resume, so the original request is sent
                // again from the start.
                if (session.serverId.isNotBlank()) {
                    path = "/v1/explore/resume"
                    body = resumeBody(run, after)
                }
                attempt = next
            }
        } finally {
            running.decrementAndGet()
        }
    }

    /**
     * Copies the server-reported balance into settings only when the event carries one.
     */
    private fun bal(d: JSONObject) { if (d.has("balance")) settings.balance = d.optInt("balance") }

    /**
     * Runs on the stream's worker thread. quick and answer append delta unless the event has
     * replace, which sets the whole text.
     */
    private fun onEvent(run: String, ev: String, d: JSONObject) {
        when (ev) {
            "quick" -> { session.quick = if (d.has("replace")) d.optString("replace") else session.quick + d.optString("delta"); throttled() }
            "progress" -> { session.deepProgress = d.optString("text"); throttled() }
            "answer" -> { session.chatStreaming = if (d.has("replace")) d.optString("replace") else session.chatStreaming + d.optString("delta"); throttled() }
            "quick_done" -> {
                session.quickDone = true
                if (d.optBoolean("ok")) {
                    session.quickError = ""; session.quickRetryable = false
                } else {
                    // A failed quick stage drops its partial text, so the error shows instead.
                    // message falls back to a default text.
                    session.quick = ""
                    session.quickError = d.optString("message", "速答失败")
                    session.quickRetryable = d.optBoolean("retry")
                }
                session.changed(); save()
            }
            "plan" -> { session.plan = d; session.changed() }
            "deep" -> { session.deep = d.optString("text"); session.revised = d.optBoolean("revised") }
            "deep_done" -> {
                session.deepDone = true
                if (d.optBoolean("ok")) {
                    session.deepError = ""; session.deepRetryable = false  // чистим хвост прошлого прогона
                    // A light result marks deep as skipped. The followups list is replaced only
                    // when the server sends a non-empty one.
                    if (d.optBoolean("light")) session.deepSkipped = true
                    d.optJSONArray("followups")?.let { a ->
                        if (a.length() > 0) session.followups = (0 until a.length()).map { a.getString(it) }
                    }
                } else {
                    // As with quick, a failed deep stage drops its text and takes its retry flag
                    // from the event.
                    session.deep = ""
                    session.deepError = d.optString("message", "深度解析失败")
                    session.deepRetryable = d.optBoolean("retry")
                }
                session.changed(); save()
            }
            "cancelled" -> { bal(d); session.chatStreaming = "" }
            "snapshot" -> { applySnapshot(run, d) }  // applySnapshot сам делает changed() + save()
            "done" -> {
                bal(d)
                if (run == "followup") {
                    // ответ без встроенных вопросов — в чат, встроенные — отдельно
                    val (clean, inline) = Prompts.splitFollowups(session.chatStreaming)
                    if (clean.isNotBlank()) session.chat.add("assistant" to clean)
                    session.chatStreaming = ""
                    session.chatError = ""; session.chatRetryable = false
                    session.chatRetries = 0   // ответ прошёл — счётчик заново для следующего вопроса
                    // вопросы из done важнее, inline — запасной
                    val fromDone = d.optJSONArray("followups")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                    // The followups in done take precedence, then the inline ones; if both are
                    // empty, the old suggestions stay.
                    session.followups = fromDone.ifEmpty { if (inline.isNotEmpty()) inline else session.followups }
                } else {
                    // For exploration runs, done carries the server's remaining retry budget for
                    // failed stages.
                    applyRetryLeft(d)
                }
                session.changed(); save()
            }
            "error" -> {
                // Failure message for the chat. The retry flag comes from the server, and partial
                // answer text is cleared.
                session.chatError = d.optString("message", "回答失败")
                session.chatRetryable = d.optBoolean("retry")
                session.chatStreaming = ""
                bal(d)
                session.changed(); save()
            }
            "session" -> { session.serverId = d.optString("id"); bal(d); save() }
        }
    }

    // оставшиеся у сервера попытки для проваленных этапов (из snapshot/done).
    // `failed`-список присутствует не всегда.
    private fun applyRetryLeft(d: JSONObject) {
        // Stage is retryable only if it is listed as failed and the server has attempts left. For
        // example, quick failed with retry_left.quick 1 gives quickRetries 2 and retryable true;
        // with 0 it gives 3 and false.
        val failed = d.optJSONArray("failed")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val left = d.optJSONObject("retry_left") ?: JSONObject()
        if ("quick" in failed) {
            session.quickRetries = 3 - left.optInt("quick", 0)
            session.quickRetryable = left.optInt("quick", 0) > 0
        } else session.quickRetryable = false
        if ("deep" in failed) {
            session.deepRetries = 3 - left.optInt("deep", 0)
            session.deepRetryable = left.optInt("deep", 0) > 0
        } else session.deepRetryable = false
    }

    // snapshot — полное состояние сессии при переподключении
    private fun applySnapshot(run: String, d: JSONObject) {
        // Follow-up snapshots rebuild the whole chat from the server's list of role/content
        // objects, replacing the local copy.
        if (run == "followup") {
            session.chat.clear()
            d.optJSONArray("chat")?.let { a ->
                for (i in 0 until a.length()) {
                    val m = a.getJSONObject(i)
                    session.chat.add(m.optString("r") to m.optString("c"))
                }
            }
            session.chatStreaming = ""
            val ff = d.optString("followup_failed")
            // A question the server failed to answer is appended as a user message with a
            // retryable error, which is what canRetry(CHAT) checks for.
            if (ff.isNotBlank()) { session.chat.add("user" to ff); session.chatError = "回答失败"; session.chatRetryable = true }
            else { session.chatError = ""; session.chatRetryable = false }
        } else {
            // An exploration snapshot marks both stages done; blank text counts as failure unless
            // deep was skipped as light.
            session.quick = d.optString("quick"); session.quickDone = true
            session.quickError = if (session.quick.isBlank()) "速答失败" else ""
            session.deep = d.optString("deep"); session.deepDone = true
            session.revised = d.optBoolean("revised")
            // Skipped only when the result was light and no deep text exists.
            session.deepSkipped = d.optBoolean("light") && session.deep.isBlank()
            session.deepError = if (session.deep.isBlank() && !session.deepSkipped) "深度解析失败" else ""
            d.optJSONObject("plan")?.let { session.plan = it }
            d.optJSONArray("followups")?.let { a -> if (a.length() > 0) session.followups = (0 until a.length()).map { a.getString(it) } }
            applyRetryLeft(d)
        }
        session.changed(); save()
    }

    // Обрыв после исчерпания переподключений: сохраняем, где сдались,
    // кнопка «重试» продолжит с этого места.
    private fun onLost(run: String, after: Int) {
        // serverId ещё нет => продолжать нечего, только начать заново (start)
        session.lostRun = if (session.serverId.isBlank()) "start" else run
        // The sequence number that retry later passes to the resume request.
        session.lostAfter = after
        if (run == "followup") {
            session.chatError = "网络中断，服务器还在处理，联网后点重试即可接着看"; session.chatRetryable = true
            session.chatStreaming = ""
        }
        // run is quick or deep when the lost stream came from a stage retry. The message prefix
        // set here is what retry checks before clearing the error.
        if ((run == "explore" || run == "quick") && !session.quickDone) {
            session.quickDone = true
            session.quickError = "网络中断，服务器还在处理，联网后点重试即可接着看"; session.quickRetryable = true
        }
        if ((run == "explore" || run == "deep") && !session.deepDone) {
            session.deepDone = true
            session.deepError = "网络中断，服务器还在处理，联网后点重试即可接着看"; session.deepRetryable = true
        }
        session.changed(); save()
    }

    /**
     * None of these errors can be retried. A retry_limit code sets the stage's counter to 3, the
     * server-side cap used in applyRetryLeft.
     */
    private fun onHttpError(run: String, e: Api.Error) {
        val msg = e.message
        when (run) {
            "followup" -> { session.chatError = msg; session.chatRetryable = false; session.chatStreaming = ""; session.changed(); save() }
            "quick" -> { session.quickDone = true; session.quickError = msg; session.quickRetryable = false; if (e.code == "retry_limit") session.quickRetries = 3; session.changed(); save() }
            "deep" -> { session.deepDone = true; session.deepError = msg; session.deepRetryable = false; if (e.code == "retry_limit") session.deepRetries = 3; session.changed(); save() }
            else -> {
                // If the first exploration fails, quick carries the message and deep is marked
                // skipped with no error of its own.
                session.quickDone = true; session.quickError = msg; session.quickRetryable = false
                session.deepDone = true; session.deepSkipped = true
                session.changed(); save()
            }
        }
    }

    // ---- follow-up ----

    fun ask(question: String, deepThink: Boolean) {
        // A blank question is ignored. Without a server id there is no session to ask about, so
        // only a toast is shown.
        if (question.isBlank()) return
        if (session.serverId.isBlank()) {
            App.instance.toast("这次解释还没开始，请稍候再追问"); return
        }
        if (session.chatError.isNotBlank()) {
            // After a failed answer, the unanswered user question is removed so the new one takes
            // its place.
            if (session.chat.lastOrNull()?.first == "user") session.chat.removeAt(session.chat.size - 1)
        }
        session.chatError = ""; session.chatRetries = 0; session.chatRetryable = false
        session.chat.add("user" to question); session.chatStreaming = ""
        lastDeepThink = deepThink
        session.changed()
        // The follow-up stream runs on a new worker and may run at the same time as a
        // still-running exploration stream.
        worker { runStream("followup", "/v1/followup", followBody(question, deepThink, retry = false)) }
    }

    /**
     * The question is cut to 500 characters. retry tells the server whether this resends an
     * earlier question.
     */
    private fun followBody(q: String, deepThink: Boolean, retry: Boolean) = JSONObject()
        .put("session_id", session.serverId)
        .put("question", q.take(500))
        .put("deep_think", deepThink)
        .put("profile", settings.readerProfile().take(300))
        .put("web_verify", settings.webVerify)
        .put("retry", retry)

    // ---- retry ----

    enum class Stage { QUICK, DEEP, CHAT }

    fun canRetry(stage: Stage): Boolean = when (stage) {
        Stage.QUICK -> session.quickError.isNotBlank() && session.quickRetryable
        Stage.DEEP -> session.deepError.isNotBlank() && session.deepRetryable
        // CHAT also needs a trailing user message, because retry resends exactly that text.
        Stage.CHAT -> session.chatError.isNotBlank() && session.chatRetryable && session.chat.lastOrNull()?.first == "user"
    }

    /**
     * Returns false without any side effect when cancelled or the stage can't be retried.
     */
    fun retry(stage: Stage): Boolean {
        // Registers the session with the store again, as start does, before any new stream.
        if (cancelled || !canRetry(stage)) return false
        App.store.register(session)
        // 网络中断过(lostRun):从中断处继续,而不是重新请求
        val lost = session.lostRun
        // A lost stream takes priority: it resumes from lostAfter whatever stage was passed in,
        // and lostRun is cleared so this happens once.
        if (lost.isNotBlank()) {
            val after = session.lostAfter
            session.lostRun = ""
            if (lost == "followup") { session.chatError = ""; session.chatRetryable = false }
            // Only errors set by onLost, recognised by their prefix, are cleared. Other errors on
            // the same stage stay.
            if ((lost == "explore" || lost == "start" || lost == "quick") && session.quickError.startsWith("网络中断")) {
                session.quickError = ""; session.quickDone = false; session.quickRetryable = false
            }
            if ((lost == "explore" || lost == "start" || lost == "deep") && session.deepError.startsWith("网络中断")) {
                session.deepError = ""; session.deepDone = false; session.deepRetryable = false
            }
            session.changed()
            worker {
                if (lost == "start") runStream("explore", "/v1/explore", exploreBody())
                else runStream(lost, "/v1/explore/resume", resumeBody(lost, after), after)
            }
            return true
        }
        when (stage) {
            Stage.QUICK -> {
                // The local counter goes up at once; a later done or snapshot overwrites it from
                // the server's retry_left.
                session.quickRetries++; session.quickError = ""; session.quick = ""; session.quickDone = false
                session.quickRetryable = false
                session.changed()
                worker { runStream("quick", "/v1/explore/retry", retryBody("quick")) }
            }
            Stage.DEEP -> {
                session.deepRetries++; session.deepError = ""; session.deep = ""; session.deepDone = false; session.deepProgress = ""
                session.deepRetryable = false
                session.changed()
                worker { runStream("deep", "/v1/explore/retry", retryBody("deep")) }
            }
            Stage.CHAT -> {
                // last() cannot fail here, because canRetry(CHAT) already checked that the chat
                // ends with a user message.
                val q = session.chat.last().second
                session.chatRetries++; session.chatError = ""; session.chatStreaming = ""; session.chatRetryable = false
                session.changed()
                worker { runStream("followup", "/v1/followup", followBody(q, lastDeepThink, retry = true)) }
            }
        }
        return true
    }

    private fun retryBody(stage: String) = JSONObject()
        .put("session_id", session.serverId)
        .put("stage", stage)
        .put("profile", settings.readerProfile().take(300))
        .put("web_verify", settings.webVerify)

    // ---- feedback ----

    fun rate(helpful: Boolean, reason: String, onDone: (String) -> Unit) {
        // Without a server id it returns quietly and onDone is never called.
        if (session.serverId.isBlank()) return
        worker {
            val sent = runCatching {
                val d = Api.post("/v1/feedback/rate", JSONObject()
                    .put("session_id", session.serverId)
                    .put("helpful", helpful).put("reason", reason))
                bal(d)
                d.optString("message", "感谢反馈")
            }
            // Shows the server message of an Api.Error; other failures get a generic network
            // message.
            val msg = sent.getOrElse { (it as? Api.Error)?.message ?: "提交失败，请检查网络" }
            // только реально принятый отзыв запоминается
            if (sent.isSuccess) {
                session.rated = if (!helpful) "unhelpful" else "helpful"
                App.store.save(session)
            }
            // UI notification and callback go to the main thread, because this block runs on a
            // worker.
            App.main.post { session.changed(); onDone(msg) }
        }
    }

    companion object {
        /** Макс. переподключений на обрыв, прежде чем onLost. */
        const val MAX_RETRY = 3

        // live pipelines by session id
        private val livePipelines = HashMap<String, Pipeline>()

        /**
         * Makes the pipeline on first use with an open latch, so a later start would not wait. It
         * does not call start itself.
         */
        fun of(s: Session): Pipeline =
            livePipelines.getOrPut(s.id) { Pipeline(s, CountDownLatch(0)) }

        fun register(s: Session, p: Pipeline) { livePipelines[s.id] = p }

        /**
         * Removing a pipeline also cancels its streams and server work.
         */
        fun release(id: String) { livePipelines.remove(id)?.cancel() }

        // hard points of a page as (text, hint); null if the request failed
        fun hardpoints(pageText: String, app: String, book: String): List<Pair<String, String>>? {
            // Blocking call on the caller's thread. It returns null if the request fails and an
            // empty list if the reply has no items.
            val d = runCatching {
                Api.post("/v1/hardpoints", JSONObject()
                    .put("page", pageText.take(3000)).put("app", app.take(40)).put("book", book.take(120))
                    .put("profile", App.settings.readerProfile().take(300)))
            }.getOrNull() ?: return null
            val arr = d.optJSONArray("items") ?: return emptyList()
            return (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { it.optString("text") to it.optString("hint") }
        }
    }
}
