/*
 * Draws a round floating marker: a filled disc with the mole_face drawable stretched over it, plus
 * a two-layer outer ring in LIVE mode only. Setting mode reapplies the alpha and accessibility
 * text, then remeasures and redraws, because ringPx feeds onMeasure and grows the view by twice
 * the ring thickness. Colors come from the Palette. E-ink uses black and white, and other screens
 * use the brand indigo and the palette's surface color.
 */
package com.belvoto.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View

/** 浮标圆点：实心圆 + mole_face 脸；LIVE 模式外加一圈环。
 *  墨水屏下脸着白色、实心圆为黑；非墨水屏 OFF 模式整体 0.45 透明。 */
class MoleMarkView(
    ctx: Context, private val palette: Palette, private val diameterDp: Int, mode: Mode
) : View(ctx) {

    enum class Mode { LIVE, OFF, PLAIN }

    /** 换模式要 requestLayout 重测量：LIVE 的外环会改变尺寸。 */
    var mode: Mode = mode
        set(v) { field = v; applyMode(); requestLayout(); invalidate() }

    /**
     * One Paint is reused for every circle in onDraw, so its color is set again before each circle
     * is drawn.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indigo = ctx.getColor(R.color.brand_indigo)
    private val face: Drawable

    init {
        // mutate 隔离 setTint；墨水屏整体白 / 亮暗靛紫由 onDraw 的实心圆兜。
        val f = ctx.getDrawable(R.drawable.mole_face)!!.mutate()
        if (palette.eink) f.setTint(Color.WHITE)
        face = f
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        applyMode()
    }

    private fun applyMode() {
        contentDescription = if (mode == Mode.OFF) "浮标已停止" else "浮标"
        // On e-ink, OFF keeps full opacity. Only other screens fade.
        alpha = if (mode == Mode.OFF && !palette.eink) 0.45f else 1f
    }

    /** 环厚度：靛紫环 4.5dp / eink 5dp；OFF/PLAIN 无环 */
    val ringPx: Int
        get() {
            if (mode != Mode.LIVE) return 0
            // The value is truncated to whole pixels. For example, at density 2, 4.5dp becomes 9px
            // per side.
            return dpf(context, if (palette.eink) 5f else 4.5f).toInt()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored. A 40dp marker in LIVE mode at density 2 measures 80 + 2 ×
        // 9 = 98px square.
        val size = dp(context, diameterDp) + ringPx * 2
        setMeasuredDimension(size, size)
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // 实心圆半径 = diameterDp/2
        val bodyR = dpf(context, diameterDp / 2f)
        paint.style = Paint.Style.FILL

        if (mode == Mode.LIVE) {
            val ringW = dpf(context, 3f)
            if (palette.eink) {
                // The black disc reaches 5dp past the body and the white disc 3dp past it. This
                // leaves a 2dp black band and a 3dp white gap, which matches the 5dp ringPx.
                paint.color = Color.BLACK; c.drawCircle(cx, cy, bodyR + ringW + dpf(context, 2f), paint) // 黑主环
                paint.color = Color.WHITE; c.drawCircle(cx, cy, bodyR + ringW, paint)                  // 白内描边
            } else {
                // Keeps the indigo's RGB and replaces only its alpha byte with 0x4D. With the
                // 1.5dp margin, the ring spans the 4.5dp from ringPx.
                paint.color = (indigo and 0x00FFFFFF) or 0x4D000000 // 靛紫 @0.3 外环
                c.drawCircle(cx, cy, bodyR + ringW + dpf(context, 1.5f), paint)
                paint.color = palette.surf                           // 白缝隔层（与卡面同色）
                c.drawCircle(cx, cy, bodyR + ringW, paint)
            }
        }

        // 实心圆：靛紫；墨水屏=黑
        paint.color = if (palette.eink) Color.BLACK else indigo
        c.drawCircle(cx, cy, bodyR, paint)

        // 脸：画满实心圆
        face.setBounds((cx - bodyR).toInt(), (cy - bodyR).toInt(), (cx + bodyR).toInt(), (cy + bodyR).toInt())
        face.draw(c)
    }
}
