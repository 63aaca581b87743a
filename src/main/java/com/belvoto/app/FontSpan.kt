/*
 * Draws and measures text in the given typeface, and clears synthetic bold when drawing.
 */
package com.belvoto.app

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** 替换字体并关闭伪粗体的 span。 */
internal class FontSpan(private val tf: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) { tp.typeface = tf; tp.isFakeBoldText = false }
    override fun updateMeasureState(tp: TextPaint) { tp.typeface = tf }
}
