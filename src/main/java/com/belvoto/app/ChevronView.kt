/*
 * Draws a chevron as a 1.5dp ctrl-colored stroke centered in a fixed 18dp square, pointing the way
 * dir says. Each draw builds a new three-point path from a half-arm length.
 */
package com.belvoto.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// 箭头线条描边：向下 / 向上 / 向右
class ChevronView(
    ctx: Context, private val palette: Palette, var dir: Dir
) : View(ctx) {
    enum class Dir { DOWN, UP, RIGHT }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpf(context, 1.5f)
        paint.color = palette.ctrl
        paint.strokeCap = Paint.Cap.SQUARE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO  // 纯装饰，不参与无障碍
    }

    override fun onMeasure(w: Int, h: Int) {
        val s = dp(context, 18)
        setMeasuredDimension(s, s)
    }

    override fun onDraw(c: Canvas) {
        // DOWN and UP span 2a by a, i.e. 7dp wide and 3.5dp tall, while RIGHT swaps the two axes.
        val a = dpf(context, 3.5f)   // chevron 半臂
        val cx = width / 2f
        val cy = height / 2f
        val p = Path()
        when (dir) {
            Dir.DOWN -> { p.moveTo(cx - a, cy - a / 2); p.lineTo(cx, cy + a / 2); p.lineTo(cx + a, cy - a / 2) }
            Dir.UP -> { p.moveTo(cx - a, cy + a / 2); p.lineTo(cx, cy - a / 2); p.lineTo(cx + a, cy + a / 2) }
            // Same shape as DOWN turned onto its side: the tip is at cx + a/2 and the arms reach a
            // above and below it.
            Dir.RIGHT -> { p.moveTo(cx - a / 2, cy - a); p.lineTo(cx + a / 2, cy); p.lineTo(cx - a / 2, cy + a) }
        }
        c.drawPath(p, paint)
    }
}
