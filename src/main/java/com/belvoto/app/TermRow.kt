/*
 * Lays out a term TextView with an optional tag to its right. The tag is measured first and the
 * term gets the remaining width. At layout the tag is shifted vertically so both baselines line
 * up.
 */
package com.belvoto.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 术语行：别名 tag 以基线对齐到术语字基线，排在术语右侧。
 * tag 缺省时退化为纯术语行。
 */
class TermRow(ctx: Context, private val term: TextView, private val tag: TextView?, private val gap: Int) : ViewGroup(ctx) {
    init {
        addView(term)
        if (tag != null) addView(tag)
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        val tagReserve = tag?.let {
            // A height spec of 0 is UNSPECIFIED, so each child takes its natural height.
            it.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0)
            it.measuredWidth + gap
        } ?: 0
        // The term is capped at the width left after the tag and gap; maxOf keeps the spec from
        // going negative.
        term.measure(MeasureSpec.makeMeasureSpec(maxOf(0, w - tagReserve), MeasureSpec.AT_MOST), 0)
        // The row always takes the full spec width, whatever the spec mode.
        setMeasuredDimension(w, maxOf(term.measuredHeight, tag?.measuredHeight ?: 0))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        term.layout(0, 0, term.measuredWidth, term.measuredHeight)
        tag?.let {
            val x = term.measuredWidth + gap
            // Example: term baseline 30, tag baseline 20 gives y = 10. A tag baseline larger than
            // the term's makes y negative.
            val y = term.baseline - it.baseline   // 真基线对齐：tag 基线落到术语基线
            it.layout(x, y, x + it.measuredWidth, y + it.measuredHeight)
        }
    }
}
