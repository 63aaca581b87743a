/*
 * Draws a round floating button with a face drawable in one of two styles, picked once from
 * App.settings.eink when the view is built. Callers drive it through two properties: held shrinks
 * the view to 0.92 over 150ms, or in e-ink just redraws it inverted, and busy starts or stops an
 * endless ValueAnimator that writes the spin angle read by onDraw. The shadow paint is built in
 * onSizeChanged, so no shadow is drawn before the first layout. A single Paint is shared by every
 * draw step, so each step sets the style, color and path effect it relies on.
 */
package com.belvoto.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator

// 浮标：静止为实心品牌靛蓝圆 + 掘地鼠脸；按住等比缩至 0.92；处理中在圈外画旋转细弧
// （动画关闭时为静态虚线环）。墨水屏下为双线黑框圆：按下反相为白底黑脸，处理中加黑色虚线环，
// 不做任何过渡动效。
class BubbleView(ctx: Context) : View(ctx) {
    /**
     * Read once at construction, so changing the setting later does not restyle an existing view.
     */
    private val eink = App.settings.eink
    private val density = resources.displayMetrics.density
    /**
     * For example, at density 2 the radius is 48px.
     */
    private val radius = 24 * density                     // 直径 48dp
    private val indigo = ctx.getColor(R.color.brand_indigo)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // 掘地鼠脸；墨水屏下染纯白
    private val face = ctx.getDrawable(R.drawable.mole_face)!!.mutate()
    // 墨水屏按下态用的黑脸（按下时底色为白）
    private val darkFace = ctx.getDrawable(R.drawable.mole_face)!!.mutate().apply { setTint(Color.BLACK) }
    private val arcBox = RectF()
    /**
     * Angle in degrees, 0 to 360, written by the spinner's update listener and read by onDraw.
     */
    private var spin = 0f
    private var spinner: ValueAnimator? = null
    private var shadow: Paint? = null

    var held: Boolean = false
        set(v) {
            // Returning early on an unchanged value stops repeated calls from restarting the scale
            // animation.
            if (field == v) return
            field = v
            if (eink) { invalidate(); return }
            animate().scaleX(if (v) 0.92f else 1f).scaleY(if (v) 0.92f else 1f)
                .setDuration(150).start()
        }

    var busy: Boolean = false
        set(v) {
            if (field == v) return
            field = v
            // Any running spinner is cancelled first, so turning busy off, or on again, never
            // leaves two animators running.
            spinner?.cancel()
            spinner = null
            // When animators are turned off system-wide, spinner stays null, and onDraw uses that
            // null to draw the static dashed ring instead.
            if (v && !eink && ValueAnimator.areAnimatorsEnabled()) {
                spinner = ValueAnimator.ofFloat(0f, 360f).apply {
                    duration = 1100
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener { spin = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
            // Needed for the static ring and for clearing the ring when busy turns off, since no
            // animator redraws in those cases.
            invalidate()
        }

    init {
        if (eink) face.setTint(Color.WHITE)
        contentDescription = "Digwhy 浮标：点一下解释复制的文字，长按打开 App"
    }

    override fun onDetachedFromWindow() {
        spinner?.cancel()
        spinner = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // 软阴影 = 稍大的深色径向渐变，无需模糊滤镜
        val shr = radius + 9 * density
        // At density 2: shr = 48 + 18 = 66px, and the color holds until 44/66 ≈ 0.67 of the
        // radius, then fades out by the edge; the center sits 2dp low to match the draw call.
        shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(w / 2f, h / 2f + 2 * density, shr,
                intArrayOf(0x520A0E1E, 0x520A0E1E, 0x000A0E1E),
                floatArrayOf(0f, (radius - 2 * density) / shr, 1f),
                Shader.TileMode.CLAMP)
        }
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.FILL
        // Clears the stroke style and dash left over from the previous busy frame.
        paint.pathEffect = null
        if (eink) {
            // 双线黑框；按下反相：白底 + 黑脸
            paint.color = Color.BLACK
            // Stacking smaller discs leaves a 2dp black ring, then a 2dp white gap, then the inner
            // disc.
            c.drawCircle(cx, cy, radius + 4 * density, paint)
            paint.color = Color.WHITE
            c.drawCircle(cx, cy, radius + 2 * density, paint)
            paint.color = if (held) Color.WHITE else Color.BLACK
            c.drawCircle(cx, cy, radius, paint)
            drawFace(c, cx, cy, if (held) darkFace else face)
            if (busy) {   // 处理中：黑色虚线环（静态）
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2 * density
                paint.color = Color.BLACK
                paint.pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
                // At radius + 8dp the dashed ring sits clear of the 4dp frame.
                c.drawCircle(cx, cy, radius + 8 * density, paint)
            }
            return
        }
        // 软阴影 + 静止轻外环 + 实心品牌靛蓝
        shadow?.let { c.drawCircle(cx, cy + 2 * density, radius + 9 * density, it) }
        paint.color = 0x47141824
        c.drawCircle(cx, cy, radius + 3 * density, paint)
        paint.color = 0xF5FFFFFF.toInt()
        c.drawCircle(cx, cy, radius + 2 * density, paint)
        paint.color = indigo
        c.drawCircle(cx, cy, radius, paint)
        drawFace(c, cx, cy, face)
        if (busy) {   // 处理中弧：转一圈 1100ms；动画关闭时为静态虚线环
            // With a 4dp stroke centered 6.5dp outside the disc, the arc covers 4.5 to 8.5dp out,
            // clear of the rim at radius + 3dp.
            val bw = radius + 6.5f * density
            arcBox.set(cx - bw, cy - bw, cx + bw, cy + bw)
            // Canvas angles start at 3 o'clock, so subtracting 90 starts the arc at the top.
            val start = (if (spinner != null) spin else 0f) - 90f
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            if (spinner == null) {
                paint.strokeWidth = 2 * density
                paint.color = 0x40000000
                paint.pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
                c.drawCircle(cx, cy, bw, paint)
            } else {
                // The wider dark stroke drawn under the narrower light stroke gives the 90° arc an
                // outline.
                paint.strokeWidth = 4 * density
                paint.color = 0x40000000
                c.drawArc(arcBox, start, 90f, false, paint)
                paint.strokeWidth = 2.5f * density
                paint.color = 0xFF9DB0F5.toInt()
                c.drawArc(arcBox, start, 90f, false, paint)
            }
        }
    }

    private fun drawFace(c: Canvas, cx: Float, cy: Float, d: Drawable) {
        d.setBounds((cx - radius).toInt(), (cy - radius).toInt(),
            (cx + radius).toInt(), (cy + radius).toInt())
        d.draw(c)
    }
}
