package com.belvoto.app

import android.graphics.PixelFormat
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.noties.markwon.Markwon

/**
 * 阅读 App 上方的解释卡片（悬浮窗）：实时渲染 Session，追问、评价、重试、重新探索、
 * 补充一页、深挖、收藏、书名；以及「读这一页」挑难点。
 */
class CardWindow(private val svc: OverlayService) {
    private var win: LinearLayout? = null
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var p: Palette
    private lateinit var md: Markwon
    private lateinit var body: LinearLayout
    private var session: Session? = null
    private val onChange: () -> Unit = { render() }
    private var deepThink = false

    var isMinimized = false
        private set

    /** 截屏时整体隐身，截完再显示。 */
    var hidden = false
        set(v) { field = v; win?.visibility = if (v) View.INVISIBLE else View.VISIBLE }

    /**
     * Builds the overlay window with its title row and the scrolling body; [tools] adds the parts
     * that stay while the body is redrawn: under the body in the scroll (tail) and at the foot.
     */
    private fun open(title: String, tools: (foot: LinearLayout, tail: LinearLayout) -> Unit) {
        removeWindow()
        p = Palette(svc)
        md = markdown(svc, p)
        val col = LinearLayout(svc).apply {
            orientation = LinearLayout.VERTICAL
            background = panel(svc, p, p.card)
            setPadding(svc.dp(18), svc.dp(6), svc.dp(18), svc.dp(12))
        }
        col.addView(LinearLayout(svc).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(svc).apply { text = title; sp(15f); typeface = Fonts.serif(600); setTextColor(p.text) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ChevronView(svc, p, ChevronView.Dir.DOWN).apply {
                contentDescription = "收起"; setOnClickListener { minimize() }; pressFeedback(p)
            }, LinearLayout.LayoutParams(svc.dp(44), svc.dp(44)))
            addView(Ui.text(svc, p, "关闭") { close() })
        })
        body = LinearLayout(svc).apply { orientation = LinearLayout.VERTICAL }
        val tail = LinearLayout(svc).apply { orientation = LinearLayout.VERTICAL }
        col.addView(ScrollView(svc).apply {
            addView(LinearLayout(svc).apply { orientation = LinearLayout.VERTICAL; addView(body); addView(tail) })
            isVerticalScrollBarEnabled = !p.eink
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        tools(col, tail)
        lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, svc.resources.displayMetrics.heightPixels * 3 / 5,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.BOTTOM
        isMinimized = false
        col.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        svc.wm.addView(col, lp)
        win = col
    }

    private fun removeWindow() {
        win?.let { runCatching { svc.wm.removeView(it) } }
        win = null
    }

    // ---- 解释卡片 ----

    fun show(s: Session) {
        session?.unlisten(onChange)
        session = s
        s.listen(onChange)
        open("Digwhy") { foot, tail ->
            val book = field("这个 App 里在读的书", "书名", "保存") { saveBook(s, it.text.toString().trim()) }
            book.second.setText(s.ctx.book)
            val hint = field("解释得不对？写一句提示", "比如：这里说的是经济学概念", "重新探索") {
                val h = it.text.toString().trim()
                if (h.isEmpty()) svc.toast("先写一句提示") else svc.reexplore(s, h)
            }
            val ask = field("追问", "还想问什么", "发送") {
                Pipeline.of(s).ask(it.text.toString().trim(), deepThink)
                it.setText("")
            }
            val deep = CheckMark(svc, p).apply { checked = deepThink }
            val deepRow = LinearLayout(svc).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = svc.dp(44)
                addView(deep, LinearLayout.LayoutParams(svc.dp(18), svc.dp(18)))
                addView(Ui.body(svc, p, "深想（追问多想一会儿，额外消耗积分）", 13f).apply { setPadding(svc.dp(10), 0, 0, 0) })
                setOnClickListener { deepThink = !deepThink; deep.checked = deepThink }
            }
            foot.addView(ask.first, Ui.lp(svc, top = 8))
            foot.addView(deepRow)
            tail.addView(hint.first, Ui.lp(svc, top = 20))
            tail.addView(book.first, Ui.lp(svc, top = 12))
            // Only a reader app has a book to remember.
            if (s.ctx.pkg == null) book.first.visibility = View.GONE
        }
        render()
    }

    /** Ui.field whose action hands its EditText to [go]. */
    private fun field(label: String, hint: String, action: String, go: (EditText) -> Unit): Triple<LinearLayout, EditText, TextView?> {
        lateinit var f: Triple<LinearLayout, EditText, TextView?>
        f = Ui.field(svc, p, label, hint, action = action) { go(f.second) }
        return f
    }

    private fun saveBook(s: Session, title: String) {
        val pkg = s.ctx.pkg ?: return
        App.settings.setBookTitle(pkg, title)
        s.ctx.book = title
        svc.toast("已记住书名")
        render()
    }

    private fun text(t: String, size: Float = App.settings.fontSp.toFloat(), color: Int = p.text) = TextView(svc).apply {
        text = t; sp(size); setTextColor(color); lineHeightEm(1.6f)
    }

    /** 答案：markdown 渲染，可选中文字「深挖」成子探索。 */
    private fun answer(s: Session, text: String) = TextView(svc).apply {
        sp(App.settings.fontSp.toFloat()); setTextColor(p.text); lineHeightEm(1.75f)
        md.render(this, text)
        onSelect("深挖") { dig(s, it) }
    }

    /** 可选中文字，选区菜单多一项 [label]，点了把选中的文字交给 [cb]。 */
    private fun TextView.onSelect(label: String, cb: (String) -> Unit) {
        setTextIsSelectable(true)
        customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode, menu: Menu): Boolean { menu.add(0, PICK, 0, label); return true }
            override fun onPrepareActionMode(m: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(m: ActionMode, item: MenuItem): Boolean {
                if (item.itemId != PICK) return false
                cb(text.subSequence(selectionStart, selectionEnd).toString())
                m.finish(); return true
            }
            override fun onDestroyActionMode(m: ActionMode) {}
        }
    }

    /** 把答案里选中的一段当子探索。 */
    private fun dig(s: Session, picked: String) {
        if (picked.isNotBlank()) svc.explore(picked, s.ctx.pkg, force = true, parent = s)
    }

    private fun error(s: Session, msg: String, stage: Pipeline.Stage) {
        body.addView(text(msg, 14f, p.sub))
        body.addView(retryButton(svc, p, Pipeline.of(s).canRetry(stage)) { svc.retry(s, stage) })
    }

    private fun render() {
        val s = session ?: return
        if (win == null) return
        body.removeAllViews()
        val ctx = s.ctx
        if (ctx.parentPath.isNotBlank()) body.addView(text(ctx.parentPath, 12f, p.sub))
        body.addView(text("「${ctx.selection.take(200)}」", App.settings.fontSp + 1f).apply { typeface = Fonts.serif(600) })
        val where = listOf(ctx.appLabel, ctx.book.takeIf { it.isNotBlank() }?.let { "《$it》" }.orEmpty(),
            if (s.ocrPending) "正在读取上下文…" else "上下文来自：${ctx.source}").filter { it.isNotBlank() }
        body.addView(text(where.joinToString(" · "), 12f, p.sub))
        s.plan?.optString("core_question")?.takeIf { it.isNotBlank() }?.let {
            body.addView(sectionLabel(svc, p, "核心问题"))
            body.addView(text(it))
        }

        body.addView(sectionLabel(svc, p, "速答"))
        when {
            s.quickError.isNotBlank() -> error(s, s.quickError, Pipeline.Stage.QUICK)
            s.quick.isNotBlank() -> body.addView(answer(s, s.quick))
            else -> body.addView(text("正在解释…", 14f, p.sub))
        }

        // deepSkipped also closes deep when the whole exploration was refused (Pipeline.onHttpError):
        // that passage was never analysed, so only one without a quick error is called light.
        if (!s.deepSkipped) {
            body.addView(sectionLabel(svc, p, if (s.revised) "深度解析（已修订）" else "深度解析"))
            when {
                s.deepError.isNotBlank() -> error(s, s.deepError, Pipeline.Stage.DEEP)
                s.deep.isNotBlank() -> body.addView(answer(s, s.deep))
                !s.deepDone -> body.addView(text(s.deepProgress.ifBlank { "正在深入分析…" }, 14f, p.sub))
            }
        } else if (s.quickError.isBlank()) body.addView(text("这句比较浅，不需要深度解析", 13f, p.sub))

        if (s.chat.isNotEmpty() || s.chatStreaming.isNotBlank()) body.addView(sectionLabel(svc, p, "追问"))
        for ((role, content) in s.chat) {
            if (role == "user") body.addView(text("问：$content", App.settings.fontSp.toFloat(), p.sub))
            else body.addView(answer(s, content))
        }
        if (s.chatStreaming.isNotBlank()) body.addView(answer(s, s.chatStreaming))
        if (s.chatError.isNotBlank()) error(s, s.chatError, Pipeline.Stage.CHAT)

        if (s.followups.isNotEmpty()) {
            body.addView(sectionLabel(svc, p, "接着问"))
            body.addView(FlowLayout(svc).apply {
                s.followups.forEach { q -> addView(chip(svc, p, q) { Pipeline.of(s).ask(q, deepThink) }) }
            })
        }

        if (s.quickDone && s.quick.isNotBlank()) {
            body.addView(FlowLayout(svc).apply {
                addView(chip(svc, p, "有帮助", s.rated == "helpful") { rate(s, true) })
                addView(chip(svc, p, "没帮助", s.rated == "unhelpful") { rate(s, false) })
                addView(chip(svc, p, if (s.favorite) "已收藏" else "收藏", s.favorite) {
                    s.favorite = !s.favorite; App.store.save(s); render()
                })
                addView(chip(svc, p, "补充一页") { svc.supplement(s) })
                addView(chip(svc, p, "反馈") { FeedbackActivity.open(svc, s) })
            }, Ui.lp(svc, top = 12))
            body.addView(aiNote(svc, p))
        }
    }

    private fun rate(s: Session, helpful: Boolean) =
        Pipeline.of(s).rate(helpful, "") { msg -> svc.toast(msg) }

    /** 收起：窗口移走（不挡阅读），视图留着，点浮标 restore() 原样放回。 */
    fun minimize() {
        if (isMinimized) return
        win?.let { isMinimized = true; svc.wm.removeView(it) }
    }

    fun restore() {
        if (!isMinimized) return
        isMinimized = false
        win?.let { svc.wm.addView(it, lp) }
    }

    /** 关卡片：移除窗口并释放流水线（未完成的步骤记为关闭，服务端停算退积分）。 */
    fun close() {
        session?.let { it.unlisten(onChange); Pipeline.release(it.id) }
        session = null
        isMinimized = false
        removeWindow()
    }

    // ---- 读这一页：挑难点 ----

    fun showPage(screen: String, pkg: String?, book: String, onPick: (String) -> Unit) {
        session?.unlisten(onChange)
        session = null
        open("这一页的难点") { _, _ -> }
        body.addView(text("正在找这一页的难点…", 14f, p.sub))
        Thread {
            val items = Pipeline.hardpoints(screen, KnownApps.label(pkg), book)
            App.main.post { if (session == null && win != null) showPoints(screen, items, onPick) }
        }.apply { isDaemon = true }.start()
    }

    private fun showPoints(screen: String, items: List<Pair<String, String>>?, onPick: (String) -> Unit) {
        body.removeAllViews()
        if (items.isNullOrEmpty()) {
            // No hard points: show the page itself, and a passage the user selects is explored.
            body.addView(text("选中想解释的一段，点「解释」", 13f, p.sub))
            body.addView(text(screen).apply { onSelect("解释") { if (it.isNotBlank()) onPick(it) } })
            return
        }
        items.forEachIndexed { i, (t, hint) ->
            if (i > 0) body.addView(Ui.hairline(svc, p))
            val tag = hint.takeIf { it.isNotBlank() }?.let { text(it, 12.5f, p.sub) }
            body.addView(TermRow(svc, text(t).apply { typeface = Fonts.serif(600) }, tag, svc.dp(10)).apply {
                setOnClickListener { onPick(t) }; pressFeedback(p)
            }, Ui.lp(svc, top = 12).apply { bottomMargin = svc.dp(12) })
        }
    }

    private companion object {
        const val PICK = 1
    }
}
