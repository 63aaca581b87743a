/*
 * Holds the state of one explanation session for a selection, such as the plan, quick and deep
 * answers, follow-up chat, errors and retry counts, and converts it to and from JSON. Observers
 * register with listen and are notified by changed, which posts through App.main so callbacks run
 * there in registration order. unlisten removes only the same lambda instance that was passed to
 * listen. fromJson rebuilds a finished session, fills in error text for missing answers and marks
 * both stages done.
 */
package com.belvoto.app

import org.json.JSONArray
import org.json.JSONObject

class Session(val id: String, val time: Long, val ctx: ReadingContext) {
    var plan: JSONObject? = null
    var quick = ""; var deep = ""
    var deepProgress = ""
    var followups: List<String> = emptyList()
    // The pipeline's worker and the main thread both change and walk it: a walk sees a snapshot.
    val chat = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()  // (role, content)
    var chatStreaming = ""                            // 当前流式回复的缓存
    var quickError = ""; var deepError = ""; var chatError = ""
    var serverId = ""; var lostRun = ""; var rated = ""
    var favorite = false; var revised = false; var deepSkipped = false
    var ocrPending = false
    var lostAfter = 0
    var quickDone = false; var deepDone = false
    var quickRetryable = false; var deepRetryable = false; var chatRetryable = false
    var quickRetries = 0; var deepRetries = 0; var chatRetries = 0
    private val listeners = ArrayList<() -> Unit>()
    fun listen(l: () -> Unit) { listeners += l }
    fun unlisten(l: () -> Unit) { listeners -= l }
    /**
     * The listener list is copied before iterating, so a listener can unlisten itself during the
     * call without disturbing the loop.
     */
    fun changed() = App.main.post { listeners.toList().forEach { it() } }

    fun toJson() = JSONObject().apply {
        put("id", id); put("time", time)
        put("selection", ctx.selection)
        put("pkg", ctx.pkg ?: "")
        put("app", ctx.appLabel)
        put("book", ctx.book)
        put("paragraph", ctx.paragraph)
        // Screen text is capped at 3000 characters on save, so a restored session keeps only that
        // prefix.
        put("screen", ctx.screenText.take(3000))
        put("source", ctx.source)
        put("parentPath", ctx.parentPath)
        put("parentQuestion", ctx.parentQuestion)
        put("plan", plan ?: JSONObject.NULL)
        put("quick", quick); put("deep", deep)
        put("followups", JSONArray(followups))
        put("favorite", favorite)
        put("revised", revised)
        val ch = JSONArray()
        for ((r, c) in chat) ch.put(JSONObject().put("r", r).put("c", c))
        put("chat", ch)
        put("quickError", quickError); put("deepError", deepError); put("chatError", chatError)
        put("serverId", serverId); put("rated", rated)
        // Error text and retry state are saved, but quickDone, deepDone, deepSkipped, ocrPending,
        // lostRun and lostAfter are not; fromJson recomputes the first three.
        put("retryable", JSONObject().put("quick", quickRetryable).put("deep", deepRetryable).put("chat", chatRetryable))
        put("retries", JSONObject().put("quick", quickRetries).put("deep", deepRetries).put("chat", chatRetries))
    }

    companion object {
        fun fromJson(o: JSONObject): Session {
            val s = Session(
                o.getString("id"), o.getLong("time"),
                ReadingContext(
                    o.optString("selection"), o.optString("pkg").takeIf { it.isNotBlank() },
                    o.optString("app"), o.optString("book"), o.optString("paragraph"),
                    o.optString("screen"), o.optString("source"),
                    o.optString("parentPath"), o.optString("parentQuestion"))
            )
            // optJSONObject returns null for a stored JSON null, so a plan saved as absent comes
            // back as null.
            s.plan = o.optJSONObject("plan")
            s.quick = o.optString("quick"); s.deep = o.optString("deep")
            // A missing followups or chat array leaves an empty list, while a chat entry without r
            // or c throws JSONException.
            s.followups = o.optJSONArray("followups")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            s.favorite = o.optBoolean("favorite"); s.revised = o.optBoolean("revised")
            o.optJSONArray("chat")?.let { a ->
                for (i in 0 until a.length()) { val m = a.getJSONObject(i); s.chat += m.getString("r") to m.getString("c") }
            }
            s.quickError = o.optString("quickError"); s.deepError = o.optString("deepError"); s.chatError = o.optString("chatError")
            o.optJSONObject("retries")?.let { r ->
                s.quickRetries = r.optInt("quick"); s.deepRetries = r.optInt("deep"); s.chatRetries = r.optInt("chat")
            }
            o.optJSONObject("retryable")?.let { r ->
                s.quickRetryable = r.optBoolean("quick"); s.deepRetryable = r.optBoolean("deep"); s.chatRetryable = r.optBoolean("chat")
            }
            s.serverId = o.optString("serverId")
            s.rated = o.optString("rated")
            // A blank answer with no stored error gets a placeholder error. The exception is deep
            // when the plan depth is light, which sets deepSkipped instead.
            if (s.quick.isBlank() && s.quickError.isBlank()) s.quickError = "没有生成解释"
            if (s.deep.isBlank() && s.deepError.isBlank() && s.plan?.optString("depth") != "light")
                s.deepError = "没有生成深度解析"
            s.deepSkipped = s.plan?.optString("depth") == "light" && s.deep.isBlank()
            // 只有最后一条是用户消息时才保留追问错误
            if (s.chatError.isNotBlank() && s.chat.lastOrNull()?.first != "user") s.chatError = ""
            // 恢复的会话视为已完成
            s.quickDone = true; s.deepDone = true
            return s
        }
    }
}
