/*
 * Draws an 18dp checkbox entirely in onDraw from the Palette colors, and setting checked redraws
 * it. When checked, it fills a rounded square and strokes a tick defined on a 16-unit grid scaled
 * to the view's width. When unchecked, it fills the square with surf and strokes an outline inset
 * by half the stroke width, so the line is not clipped at the edges.
 */
package com.belvoto.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// 复选框，圆角 5dp：勾选=实心前景+反色勾（墨水屏实心黑+白勾）；未选=描边 1.5dp ctrl（墨水屏 2dp 黑）
class CheckMark(ctx: Context, private val palette: Palette) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var checked = false
        set(v) { field = v; invalidate() }

    /**
     * Ignores the measure specs from the parent and always asks for 18dp square.
     */
    override fun onMeasure(w: Int, h: Int) {
        val s = dp(context, 18)
        setMeasuredDimension(s, s)
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val r = 5 * d
        if (checked) {
            paint.style = Paint.Style.FILL
            paint.color = if (palette.eink) Color.BLACK else palette.text
            c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
            paint.style = Paint.Style.STROKE
            // 2 × 18 / 16 = 2.25dp, the 16-unit stroke scaled to 18.
            paint.strokeWidth = 2f * d * 18 / 16   // 按 16→18 等比
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = if (palette.eink) Color.WHITE else palette.bg
            // At density 2 the width is 36px, so u = 2.25 and the tick starts at (7.875, 19.125).
            val u = width / 16f
            c.drawPath(Path().apply {    // 勾 M3.5 8.5 L6.5 11.5 L12.5 4.5
                moveTo(3.5f * u, 8.5f * u); lineTo(6.5f * u, 11.5f * u); lineTo(12.5f * u, 4.5f * u)
            }, paint)
        } else {
            paint.style = Paint.Style.FILL
            paint.color = palette.surf
            c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (palette.eink) 2f * d else 1.5f * d
            paint.color = if (palette.eink) Color.BLACK else palette.ctrl
            // A stroke is centered on its path, so a 1.5dp line at density 2 (3px) is inset 1.5px
            // to stay inside the view.
            val half = paint.strokeWidth / 2
            c.drawRoundRect(half, half, width - half, height - half, r, r, paint)
        }
    }
}
