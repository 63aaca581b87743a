/*
 * Activity helpers for short toasts, daemon background threads and a policy sentence in which two
 * fixed phrases become links. Each helper also has a plain top-level twin that takes the Activity
 * as its first argument. The policy text is a SpannableString. Each phrase is found by indexOf and
 * gets a ClickableSpan that opens its server page, built with Api.url and shown through
 * Api.openWeb.
 */
package com.belvoto.app

import android.app.Activity
import android.text.TextPaint
import android.widget.Toast

fun Activity.toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
@JvmName("toastOf") fun toast(a: Activity, t: String) = a.toast(t)
/**
 * The thread is a daemon, so it never keeps the process alive. It starts at once and is not tied
 * to the Activity's lifecycle.
 */
fun Activity.bg(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()
@JvmName("bgOf") fun bg(a: Activity, block: () -> Unit) = a.bg(block)

@JvmName("policyTextOf") fun policyText(a: Activity, p: Palette, prefix: String, suffix: String = "") = a.policyText(p, prefix, suffix)

/** 一段带「用户协议 / 隐私政策」可点选的说明文（点开进站内 WebView）。 */
fun Activity.policyText(p: Palette, prefix: String, suffix: String = "") = android.text.SpannableString(
    "${prefix}用户协议和隐私政策$suffix"
).apply {
    fun link(word: String, path: String) {
        // indexOf finds the first match in the whole string, prefix included.
        val i = indexOf(word)
        setSpan(object : android.text.style.ClickableSpan() {
            override fun onClick(w: android.view.View) = Api.openWeb(this@policyText, Api.url(path), word)
            // The palette colour and the underline replace the default link styling.
            override fun updateDrawState(ds: TextPaint) { ds.color = p.text; ds.isUnderlineText = true }
        }, i, i + word.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    link("用户协议", "/terms"); link("隐私政策", "/privacy")
}
