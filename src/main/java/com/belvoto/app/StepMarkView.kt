/*
 * Draws a fixed 26dp round step marker in Palette colours. When not done it is an outlined circle
 * with the step number centred; when done it is a filled accent circle with a stroked check.
 * number and done are fixed at construction, so showing a new state needs a new view.
 */
package com.belvoto.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View

/**
 * 步骤序号标记。两种态：
 *  - 未完成：ctrl 色空心圈 + sub 色数字居中。
 *  - 已完成：accent 实心圆 + onAccent 色勾。
 */
class StepMarkView(
    ctx: Context, private val p: Palette, private val number: Int, private val done: Boolean,
) : View(ctx) {
    /** 装饰性标记，不参与无障碍朗读。 */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    /**
     * This one paint is reconfigured in both branches of onDraw, so each branch sets style and
     * colour before it draws.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Fonts.serif(600); textAlign = Paint.Align.CENTER
        textSize = dpf(ctx, 13f)
        color = p.sub
    }

    /**
     * Parent constraints are ignored; the view always reports a 26dp square.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val d = dp(context, 26)   // 直径 26dp
        setMeasuredDimension(d, d)
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val radius = width / 2f
        if (done) {
            // 完成态：强调色实心圆 + 勾。
            paint.style = Paint.Style.FILL
            paint.color = p.accent
            c.drawCircle(cx, cy, radius, paint)
            // 勾：16×16 视口按比例缩放，圆头圆角描边。
            val rs = dpf(context, 14f) / 16f
            val ox = cx - 8f * rs; val oy = cy - 8f * rs   // 视口原点平移到居中
            paint.style = Paint.Style.STROKE
            // Stroke width is 1.9 icon units scaled the same way as the path, about 1.66dp.
            paint.strokeWidth = dpf(context, 1.9f) * 14f / 16f
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = p.onAccent
            val path = Path().apply {
                moveTo(ox + 3.5f * rs, oy + 8.5f * rs)
                lineTo(ox + 6.5f * rs, oy + 11.5f * rs)
                lineTo(ox + 12.5f * rs, oy + 4.5f * rs)
            }
            c.drawPath(path, paint)
        } else {
            // 未完成：空心浅圈 + 数字居中
            val sw = dpf(context, 1.5f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = sw; paint.color = p.ctrl
            // The radius is inset by half the stroke so the outer edge of the ring stays inside
            // the view bounds.
            c.drawCircle(cx, cy, radius - sw / 2f, paint)
            val s = number.toString()
            val b = Rect(); textPaint.getTextBounds(s, 0, s.length, b)
            // exactCenterY of the digit bounds is negative, because glyphs sit above the baseline.
            // Subtracting it moves the baseline down so the glyph's centre lands on cy.
            c.drawText(s, cx, cy - b.exactCenterY(), textPaint)
        }
    }
}
