/*
 * Clickable back-button View that draws a left-pointing chevron. The chevron is a three-point path
 * in 24-unit coordinates, scaled so 24 units span 22dp, centred in the view and coloured from the
 * palette.
 */
package com.belvoto.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** 手绘左向箭头：24 单位矢量坐标按密度缩放后居中绘制 */
class BackArrow(ctx: Context, private val p: Palette) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    init { contentDescription = "返回"; isClickable = true }

    override fun onDraw(c: Canvas) {
        // At density 2, s ≈ 1.833, so the 24-unit box is 44px.
        val s = resources.displayMetrics.density * 22 / 24f
        // With a width of 96 and 24·s = 44, ox = 26.
        val ox = (width - 24 * s) / 2;  val oy = (height - 24 * s) / 2   // 居中
        paint.color = p.text
        // E-ink palettes get a thicker stroke.
        paint.strokeWidth = (if (p.eink) 2.4f else 1.7f) * s
        c.drawPath(Path().apply {                         // M15 5 L8 12 L15 19
            moveTo(ox + 15 * s, oy + 5 * s); lineTo(ox + 8 * s, oy + 12 * s); lineTo(ox + 15 * s, oy + 19 * s)
        }, paint)
    }
}
