/*
 * Builds the app's screens from plain Android views in code, taking colors and the e-ink flag from
 * a Palette so every widget renders in either theme. page wraps a caller-filled vertical column in
 * a width-capped, centered frame inside a ScrollView. The other helpers make the pieces the fill
 * lambda adds to that column: nav, section, body, buttons, fields, segmented bars, cost rows and
 * hairlines. Every helper is stateless and builds fresh views on each call, and interactive ones
 * get pressFeedback.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 両テーマで破綻しない共通ビルダ。
 */
object Ui {

    // ── 画面 ──────────────────────────────────────────────
    fun page(a: Activity, p: Palette, fill: (LinearLayout) -> Unit): ScrollView {
        a.applySystemBars(p)
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Top padding is zero because the first child brings its own spacing: section adds
            // 28dp above itself, and nav is a fixed 56dp row.
            setPadding(a.dp(20), 0, a.dp(20), a.dp(28))
        }
        // fill runs before the column is attached to any parent, so the callback should only add
        // children and not rely on measured sizes.
        fill(col)
        // タブレットで本文が左右に間延びしないよう列幅を上限化
        val content = FrameLayout(a).apply {
            // Column width is the screen width capped at 640dp. At 3x density dp(640) is 1920, so
            // a 1080px phone gets the full 1080px. A 2560px tablet at 2x gets 1280px, centered.
            addView(col, FrameLayout.LayoutParams(
                minOf(a.resources.displayMetrics.widthPixels, a.dp(640)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
            ))
        }
        // padSystemBars is applied to the ScrollView, not the capped column, so insets pad the
        // whole scroller.
        return ScrollView(a).apply {
            setBackgroundColor(p.bg)
            isVerticalScrollBarEnabled = !p.eink
            overScrollMode = View.OVER_SCROLL_NEVER
            // isFillViewport stretches the child to at least the visible height, so short pages
            // still fill the screen.
            isFillViewport = true
            addView(content)
        }.also { it.padSystemBars() }
    }

    // ── ナビ ──────────────────────────────────────────────
    fun nav(a: Activity, p: Palette, title: String): LinearLayout {
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Tapping the arrow finishes the activity passed in, so nav must be given the activity
            // that owns this screen.
            addView(BackArrow(a, p).apply {
                setOnClickListener { a.finish() }; pressFeedback(p)
            }, LinearLayout.LayoutParams(a.dp(44), a.dp(44)).apply {
                // 大きい枠内で矢印を左へ寄せて配置（タップ領域は44dp確保）
                marginStart = -a.dp(10)
            })
            addView(TextView(a).apply {
                text = title; sp(17f); typeface = if (p.eink) Fonts.bold else Fonts.medium; setTextColor(p.text)
            })
            // The row is full width and 56dp tall. Because of the -10dp start margin, the 44dp
            // arrow box reaches 10dp into the page's 20dp side padding.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(56))
        }
    }

    // ── 見出し・行 ────────────────────────────────────────
    fun lp(ctx: Context, top: Int = 0, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h).apply { topMargin = ctx.dp(top) }

    /** セクション見出し（セリフ・区切り余白） */
    fun section(ctx: Context, p: Palette, t: String): TextView = TextView(ctx).apply {
        // The 28dp top padding is what separates sections, so callers add a section without a top
        // margin.
        text = t; sp(17f); typeface = Fonts.serif(600); setTextColor(p.text); tracking(0.02f)
        setPadding(ctx.dp(2), ctx.dp(28), ctx.dp(2), ctx.dp(12))
    }

    /**
     * color defaults to the secondary text color. Pass p.text for primary emphasis. Line height is
     * 1.75em.
     */
    fun body(ctx: Context, p: Palette, t: String, size: Float = 14f, color: Int = p.sub): TextView = TextView(ctx).apply {
        text = t; sp(size); setTextColor(color); lineHeightEm(1.75f)
    }

    // ── ボタン ────────────────────────────────────────────
    fun block(ctx: Context, p: Palette, label: String, onClick: () -> Unit): TextView = TextView(ctx).apply {
        text = label; sp(16f); gravity = Gravity.CENTER
        typeface = if (p.eink) Fonts.bold else Fonts.medium; tracking(0.04f)
        // The filled button inverts the theme: the label uses the page background on a fill of the
        // text color. On e-ink it is fixed white on black.
        setTextColor(if (p.eink) Color.WHITE else p.bg)
        background = rounded(if (p.eink) Color.BLACK else p.text, ctx.dpf(14f))
        minHeight = ctx.dp(52)
        setOnClickListener { onClick() }; pressFeedback(p)
    }

    /** テキストのみの操作子（破壊的・補助） */
    fun text(ctx: Context, p: Palette, label: String, go: Boolean = false, size: Float = 14f, onClick: () -> Unit): TextView = TextView(ctx).apply {
        // minHeight of 44dp keeps the tap target tall even for short labels.
        text = label; sp(size); gravity = Gravity.CENTER; minHeight = ctx.dp(44)
        setPadding(ctx.dp(10), 0, ctx.dp(10), 0)
        // There are three styles. E-ink is always black, bold and underlined, whatever go is.
        // Otherwise go selects the accent color in medium weight, and the default is plain
        // secondary text.
        if (p.eink) { setTextColor(Color.BLACK); typeface = Fonts.bold; paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        else if (go) { setTextColor(p.accent); typeface = Fonts.medium } else setTextColor(p.sub)
        setOnClickListener { onClick() }; pressFeedback(p)
    }

    // ── 入力フィールド ────────────────────────────────────
    /**
     * ラベル付き入力欄＋（任意）右側アクション。戻り値: (外枠, EditText, アクション要素)
     * E-Ink では枠線を濃く太くしてコントラストを担保。
     */
    fun field(
        ctx: Context, p: Palette, label: String, hint: String,
        type: Int = InputType.TYPE_CLASS_TEXT, maxLen: Int = 0, multiLine: Boolean = false,
        action: String? = null, onAction: (() -> Unit)? = null
    ): Triple<LinearLayout, EditText, TextView?> {
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        wrap.addView(TextView(ctx).apply {
            text = label; sp(13f); setTextColor(p.sub)
            setPadding(ctx.dp(2), 0, 0, ctx.dp(6))
        })
        // E-ink borders are 2dp. Otherwise the border is 1dp but never under 1px, so it still
        // draws if dp(1) rounds to 0.
        val stroke = if (p.eink) ctx.dp(2) else Math.max(1, ctx.dp(1))
        val normal = rounded(p.surf, ctx.dpf(12f), stroke, if (p.eink) Color.BLACK else p.line)
        // On e-ink the focused border stays the same 2dp black. Otherwise it is 1.5dp truncated,
        // with a floor of 2px: 4.5 becomes 4px at 3x density, and 1.5 becomes 1, then 2px, at 1x.
        val focused = rounded(p.surf, ctx.dpf(12f), if (p.eink) ctx.dp(2) else ctx.dpf(1.5f).toInt().coerceAtLeast(2), if (p.eink) Color.BLACK else p.accent)
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The row, not the EditText, carries the border, so the action text sits inside the
            // same rounded box.
            background = normal
        }
        val et = EditText(ctx).apply {
            this.hint = hint; sp(15f); setTextColor(p.text); setHintTextColor(p.sub)
            // A null background removes the EditText's own underline, leaving the row border as
            // the only frame.
            background = null; minHeight = ctx.dp(50)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
            // multiLine overrides type completely: the type passed in is ignored and plain
            // multi-line text is used.
            inputType = if (multiLine) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else type
            if (multiLine) { minLines = 4; gravity = Gravity.TOP or Gravity.START } else isSingleLine = true
            // maxLen of 0 or less means no limit. A positive value replaces any existing filters.
            if (maxLen > 0) filters = arrayOf(InputFilter.LengthFilter(maxLen))
            contentDescription = label
            // Focus changes swap the row between the two drawables built once above.
            setOnFocusChangeListener { _, hasFocus -> row.background = if (hasFocus) focused else normal }
        }
        // Zero width with weight 1 lets the input take all space left after the action text.
        row.addView(et, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        var actView: TextView? = null
        // onAction may be null even when action is given; taps then do nothing.
        if (action != null) {
            actView = TextView(ctx).apply {
                text = action; sp(14f); gravity = Gravity.CENTER; minHeight = ctx.dp(50)
                setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
                if (p.eink) { setTextColor(Color.BLACK); typeface = Fonts.bold; paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
                else { setTextColor(p.accent); typeface = Fonts.medium }
                setOnClickListener { onAction?.invoke() }; pressFeedback(p)
            }
            row.addView(actView)
        }
        wrap.addView(row)
        // Callers add the wrap to a layout, read text from the EditText, and use the action view,
        // which is null when there is no action.
        return Triple(wrap, et, actView)
    }

    // ── セグメント（ピル）コントロール ─────────────────────
    fun segmented(ctx: Context, p: Palette, options: List<String>, current: String, onPick: (String) -> Unit): LinearLayout {
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(ctx.dp(4), ctx.dp(4), ctx.dp(4), ctx.dp(4))
            background = if (p.eink) rounded(Color.WHITE, ctx.dpf(16f), ctx.dp(2), Color.BLACK)
                         else rounded(p.track, ctx.dpf(16f))
        }
        // Options are matched to current by string equality. If none matches, no segment is
        // highlighted; duplicate labels would all be highlighted.
        options.forEachIndexed { i, o ->
            val on = o == current
            val seg = TextView(ctx).apply {
                text = o; sp(14f); gravity = Gravity.CENTER; minHeight = ctx.dp(44)
                typeface = when { on && p.eink -> Fonts.bold; on -> Fonts.medium; else -> Fonts.regular }
                setTextColor(if (on) p.onRaise else p.sub)
                if (on) {
                    // Only the selected segment gets a raised pill; the others show the bar's
                    // track color through.
                    background = rounded(if (p.eink) Color.BLACK else p.raise, ctx.dpf(12f))
                    if (!p.eink) elevation = ctx.dpf(1f)
                }
                // Reports a radio-button role to accessibility, checked only for the current
                // option.
                a11yCheckable("android.widget.RadioButton") { on }
                // Tapping the selected segment does nothing. The bar is never restyled here, so
                // after onPick the caller must rebuild it with the new current value.
                setOnClickListener { if (!on) onPick(o) }; pressFeedback(p)
            }
            bar.addView(seg, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                // Segments are separated by 4dp gaps, with none before the first.
                if (i > 0) marginStart = ctx.dp(4)
            })
        }
        return bar
    }

    // ── 原価などの説明行 ──────────────────────────────────
    fun costRow(ctx: Context, p: Palette, name: String, desc: String, value: String): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(56); setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
        // Name and description stack in a weighted column that takes the leftover width, so the
        // value keeps its natural width on the right.
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(ctx).apply { text = name; sp(15f); setTextColor(p.text) })
            addView(TextView(ctx).apply { text = desc; sp(12.5f); setTextColor(p.sub) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(ctx).apply { text = value; sp(16f); typeface = Fonts.serif(600); setTextColor(p.text) })
    }

    fun hairline(ctx: Context, p: Palette): View = View(ctx).apply {
        setBackgroundColor(p.hair)
        // Height is 1dp but never under 1px.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, ctx.dp(1)))
    }
}
