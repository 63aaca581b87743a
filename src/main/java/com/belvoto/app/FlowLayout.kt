/*
 * Places children left to right and starts a new row when the next child, margins included, would
 * pass the width. onMeasure and onLayout apply the same wrap rule, so the positions in onLayout
 * match the measured height. Each row is as tall as its tallest child.
 */
package com.belvoto.app

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/** 简单换行流式布局。 */
class FlowLayout(ctx: Context) : ViewGroup(ctx) {
    /**
     * Width is taken from the spec whatever its mode; height is the sum of row heights.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        var x = 0; var y = 0; var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // AT_MOST with the full width caps each child at one row's width.
            measureChild(c, MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), hSpec)
            val lp = c.layoutParams as? MarginLayoutParams
            val cw = c.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val ch = c.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            // With w=100 and children of 60 and 50, the second gives 110>100 with x=60, so it
            // moves to a new row at y=row one's height. The x>0 guard puts an oversized first
            // child on its row instead of leaving an empty row above it.
            if (x + cw > w && x > 0) { x = 0; y += lineH; lineH = 0 }
            x += cw; lineH = maxOf(lineH, ch)
        }
        // y covers the finished rows and lineH adds the last one; with no children the height is
        // 0.
        setMeasuredDimension(w, y + lineH)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        var x = 0; var y = 0; var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val lp = c.layoutParams as? MarginLayoutParams
            val cw = c.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val ch = c.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            if (x + cw > w && x > 0) { x = 0; y += lineH; lineH = 0 }
            // The child sits inside its slot after its left and top margins; cw includes both side
            // margins, so the next child starts after the right margin.
            c.layout(x + (lp?.leftMargin ?: 0), y + (lp?.topMargin ?: 0),
                x + (lp?.leftMargin ?: 0) + c.measuredWidth, y + (lp?.topMargin ?: 0) + c.measuredHeight)
            x += cw; lineH = maxOf(lineH, ch)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)
    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(p: LayoutParams) = MarginLayoutParams(p)
    /**
     * Params failing this check are converted by generateLayoutParams(p), so margins can always be
     * read as MarginLayoutParams.
     */
    override fun checkLayoutParams(p: LayoutParams) = p is MarginLayoutParams
}
