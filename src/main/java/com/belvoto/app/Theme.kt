/*
 * Provides the shared UI helpers: dp/sp conversion, line-height and letter-spacing tweaks, rounded
 * backgrounds, touch and accessibility behaviour, system bar insets and colours, a themed Markwon
 * instance, and small ready-made views. Most helpers take a Palette and read its colours, border
 * width and eink/night flags, so a view follows whichever palette the caller passes in. markdown
 * builds the Markwon instance that the render extension then uses; render also tightens paragraph
 * gaps before it sets the text. chip and retryButton read App.settings.fontSp only when the view
 * is built, so views that already exist keep their old size after the setting changes.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.tables.TablePlugin
import org.commonmark.node.Heading
import org.commonmark.node.StrongEmphasis
import kotlin.math.max

// === Theme & markdown ===
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
/**
 * dpf keeps the fraction, but dp truncates toward zero: 1dp at density 0.75 gives 0.75 for dpf and
 * 0 for dp.
 */
fun Context.dpf(v: Float) = v * resources.displayMetrics.density
/**
 * The extension functions already compile to static dp(Context, int) and dpf(Context, float)
 * methods, so the plain overloads need these distinct JVM names to avoid a signature clash.
 */
@JvmName("dpOf") fun dp(ctx: Context, v: Int) = ctx.dp(v)
@JvmName("dpfOf") fun dpf(ctx: Context, v: Float) = ctx.dpf(v)
/**
 * Pads each line up to em × textSize. For example, with textSize 40px and em 1.5 the target is
 * 60px; if descent − ascent is 47px, 13px of extra spacing is added.
 */
fun TextView.lineHeightEm(em: Float) {
    val fm = paint.fontMetricsInt                                  // paint 的 fontMetricsInt：ascent 为负
    val font = fm.descent - fm.ascent
    val target = (textSize * em).toInt()
    // When the font is already taller than the target, the extra spacing is clamped to 0, so lines
    // are never compressed.
    setLineSpacing((target - font).toFloat().coerceAtLeast(0f), 1f)  // 每行只“垫”到 em 行高（只加不压）
}
fun TextView.tracking(em: Float) { letterSpacing = em }      // View.setLetterSpacing（API21+）
fun TextView.sp(v: Float) { setTextSize(TypedValue.COMPLEX_UNIT_SP, v) }
@JvmName("spOf") fun sp(tv: TextView, v: Float) = tv.sp(v)

/**
 * A stroke is added only when strokePx > 0. A fill colour of 0 is fully transparent, which gives
 * an outline-only shape (chip relies on this).
 */
fun rounded(color: Int, rPx: Float, strokePx: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply { cornerRadius = rPx; setColor(color); if (strokePx > 0) setStroke(strokePx, strokeColor) }
// 面板：18dp 圆角 + hair 细边，默认 surface 底色。
fun panel(ctx: Context, p: Palette, color: Int = p.surf) =
        rounded(color, ctx.dpf(18f), p.bw(ctx), p.hair)

// 按压反馈：e-ink 按下时黑底反白字，松开/取消还原；其他屏按下变淡。
fun View.pressFeedback(p: Palette) {
    if (p.eink) {
        val tv = this as? TextView; var savedBg: Drawable? = null; var savedFg = 0
        // Replaces any existing OnTouchListener. It returns false so the view still handles the
        // touch itself, which means click listeners still fire.
        setOnTouchListener { v, e -> when (e.action) {
            // Saves the current background and text colour on every DOWN, so UP or CANCEL restores
            // whatever was there before the press.
            MotionEvent.ACTION_DOWN -> { savedBg = v.background; v.setBackgroundColor(Color.BLACK); if (tv != null) { savedFg = tv.currentTextColor; tv.setTextColor(Color.WHITE) } }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.background = savedBg; if (tv != null) tv.setTextColor(savedFg) }
        }; false }
    } else {
        setOnTouchListener { v, e -> when (e.action) {
            // Fades to 60% opacity over 150ms and back, without changing colours.
            MotionEvent.ACTION_DOWN -> v.animate().alpha(.6f).setDuration(150).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().alpha(1f).setDuration(150).start()
        }; false }
    }
}
// 把"是否选中"映成 isChecked + className，让屏幕阅读器能播报选中态。
fun View.a11yCheckable(className: String, checked: () -> Boolean) {
    // Replaces any existing delegate. checked() is called each time node info is built, so the
    // reported state is the current one rather than the state at setup.
    accessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = className; info.isCheckable = true; info.isChecked = checked()
        }
    }
}
// Android 15 起默认 edge-to-edge：在原有 padding 上叠加系统栏内边距。
fun View.padSystemBars() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
    // Captures the base padding once. Each inset dispatch then adds the insets to this base, so
    // repeated dispatches never stack padding.
    val l = paddingLeft; val t = paddingTop; val r = paddingRight; val b = paddingBottom
    // 运行时 <35 不会走到这里。
    @Suppress("DEPRECATION")
    setOnApplyWindowInsetsListener { v, ins -> v.setPadding(l + ins.systemWindowInsetLeft, t + ins.systemWindowInsetTop, r + ins.systemWindowInsetRight, b + ins.systemWindowInsetBottom); ins }
    // Requests a dispatch so the listener also runs on a view that is already attached.
    requestApplyInsets()
}

// 系统栏跟随主题背景色；非夜间用深色状态栏/导航栏图标。
fun Activity.applySystemBars(p: Palette) {
    window.statusBarColor = p.bg; window.navigationBarColor = p.bg
    // Reads the current flags so that only the two light-bar bits change and every other bit is
    // kept.
    var f = window.decorView.systemUiVisibility
    // In day mode the light flag is set, which gives dark icons on the light background; in night
    // mode it is cleared.
    f = if (!p.night) f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    f = if (!p.night) f or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else f and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    window.decorView.systemUiVisibility = f
    window.decorView.setBackgroundColor(p.bg)   // 窗口底色与主题背景一致
}

// === markdown (Markwon)，主题色与 app 一致 ===
fun markdown(ctx: Context, p: Palette): Markwon = Markwon.builder(ctx)
    .usePlugin(SoftBreakAddsNewLinePlugin.create())                       // 单行换行不被合并
    // 表格按主题着色
    .usePlugin(TablePlugin.create { it.tableBorderColor(p.line).tableBorderWidth(p.bw(ctx)).tableCellPadding(ctx.dp(6)) })
    .usePlugin(object : AbstractMarkwonPlugin() {
        override fun configureTheme(builder: MarkwonTheme.Builder) {
            builder.headingBreakHeight(0)                                  // 标题下的横线去掉
                .blockMargin(ctx.dp(16))                                   // 段落/标题之间留白
                .linkColor(p.accent)                                       // 链接按主题着色
                .bulletWidth(ctx.dp(5))                                    // 列表项符号点别太大
                .listItemColor(p.sub)
        }
        // 用自有 FontSpan 设 typeface，字重随当前调色板。
        override fun configureSpansFactory(b: MarkwonSpansFactory.Builder) {
            // Each factory returns the spans applied to that node's text. Bold text and headings
            // use p.text, so they follow the palette's body colour.
            b.setFactory(StrongEmphasis::class.java) { _, _ ->
                arrayOf<Any>(ForegroundColorSpan(p.text), FontSpan(if (p.eink) Fonts.bold else Fonts.medium))   // e-ink bold / 其他 medium
            }
            b.setFactory(Heading::class.java) { _, _ ->                   // 标题用衬线 + 正文色，略放大
                arrayOf<Any>(ForegroundColorSpan(p.text), FontSpan(Fonts.serif(600)), RelativeSizeSpan(1.06f))
            }
        }
    }).build()

// 段间空行缩成窄行：每个 "\n\n" 的第二个换行缩到 0.35 倍。
fun Markwon.render(tv: TextView, md: String) {
    // toMarkdown only parses the text; the spans are added before setParsedMarkdown, which puts
    // the result into the TextView.
    val s = SpannableStringBuilder(toMarkdown(md))
    var i = s.indexOf("\n\n")
    // For "A\n\nB", i = 1 and the span covers index 2. The search resumes at i + 1, so in a run
    // like "\n\n\n" every newline after the first is shrunk.
    while (i >= 0) { s.setSpan(RelativeSizeSpan(0.35f), i + 1, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); i = s.indexOf("\n\n", i + 1) }
    setParsedMarkdown(tv, s)
}

// 小胶囊 chip（目录项/标签等），按主题样式
fun chip(ctx: Context, p: Palette, label: String, pressed: Boolean = false, onClick: () -> Unit) =
        TextView(ctx).apply {
            // The font size is 3sp below the user setting, read at creation time.
            text = label; sp(App.settings.fontSp - 3f); typeface = Fonts.regular
            setTextColor(if (pressed) p.sub else p.text)
            // The 48dp minimum height keeps the touch target usable even when the text is small.
            minHeight = ctx.dp(48)
            gravity = Gravity.CENTER_VERTICAL; setPadding(ctx.dp(16), ctx.dp(6), ctx.dp(16), ctx.dp(6))
            lineHeightEm(1.5f); background = rounded(0, ctx.dpf(24f), p.bw(ctx), if (pressed) p.text else p.ctrl)   // 透明底描边；pressed 用正文色边框
            setOnClickListener { onClick() }; pressFeedback(p)
            // The right and bottom margins give an 8dp gap between neighbouring chips.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, ctx.dp(8), ctx.dp(8)) }
        }

// 章节小标题：e-ink bold、其他 medium，字距加宽。
fun sectionLabel(ctx: Context, p: Palette, t: String) =
        TextView(ctx).apply {
            // On e-ink the tracking is halved (0.08em instead of 0.16em) and the bold face is
            // used.
            text = t; sp(12f); setTextColor(p.sub); typeface = if (p.eink) Fonts.bold else Fonts.medium; tracking(if (p.eink) 0.08f else 0.16f)
            setPadding(0, ctx.dp(18), 0, ctx.dp(8))
        }

// 内联重试按钮：能重试=accent 色可点文字；不能=静态灰色提示，不可点。
fun retryButton(ctx: Context, p: Palette, canRetry: Boolean, onClick: () -> Unit) =
        TextView(ctx).apply {
            // Only the retry branch gets a click listener, press feedback and a 48dp touch area;
            // the other branch is a plain label.
            if (canRetry) {
                text = "重试"; setTextColor(p.accent); typeface = if (p.eink) Fonts.bold else Fonts.medium; sp(App.settings.fontSp - 2f)
                minHeight = ctx.dp(48); minWidth = ctx.dp(48); gravity = Gravity.CENTER_VERTICAL
                contentDescription = "重试这一步"
                setOnClickListener { onClick() }; pressFeedback(p)
            } else {
                text = "服务暂时不稳定，请稍后重新探索"; setTextColor(p.sub); sp(13f); setPadding(0, ctx.dp(8), 0, ctx.dp(8))
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

// 篇尾说明：短横线 + "内容由 AI 生成"。
fun aiNote(ctx: Context, p: Palette): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(18), 0, 0)
    // The dash is 14dp wide; max keeps its height at least 1px even when dp(1) truncates to 0 at
    // low density.
    addView(View(ctx).apply { setBackgroundColor(p.sub) }, LinearLayout.LayoutParams(ctx.dp(14), max(1, ctx.dp(1))).apply { marginEnd = ctx.dp(8) })   // 短横线，max(1,..) 保证至少 1px
    addView(TextView(ctx).apply { text = "内容由 AI 生成"; sp(12f); setTextColor(p.sub); tracking(0.06f) })
}
