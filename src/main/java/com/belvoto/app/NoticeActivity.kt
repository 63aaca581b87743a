/*
 * Shows a remote notice, passed in as a JSON string extra, as a centered card over a dimmed scrim,
 * with one button per entry in its "buttons" array. show() drops a repeat of the same key within
 * 10 seconds. It then posts the start to App.main with NEW_TASK, because it launches from
 * App.instance rather than an activity. Every button tap and the back key report the notice id as
 * seen on a background thread, then finish. Tapping the scrim does nothing.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** 远程消息弹窗。支持多按钮、动作(url/feedback)、自动上报“看过”。 */
class NoticeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which JSONObject rejects. So missing or
        // malformed input finishes the activity before any view is built.
        val n = runCatching { JSONObject(intent.getStringExtra(EXTRA) ?: "") }.getOrNull() ?: return finish()
        val ctx = this; val pal = Palette(ctx)

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 24), dp(ctx, 24), dp(ctx, 24), dp(ctx, 16))
            background = rounded(pal.bg, dpf(ctx, 16f), if (pal.eink) dp(ctx, 2) else 0, Color.BLACK); elevation = if (pal.eink) 0f else dpf(ctx, 12f)
        }
        card.addView(TextView(ctx).apply { text = n.optString("title"); sp(this, 19f); typeface = Fonts.serif(600); setTextColor(pal.text) })
        card.addView(Ui.body(ctx, pal, n.optString("body"), 14.5f).apply { setPadding(0, dp(ctx, 10), 0, dp(ctx, 12)) })

        val buttons = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        val arr = n.optJSONArray("buttons")
        // Without a "buttons" array, a single close button is made. An array entry that is not an
        // object makes getJSONObject throw.
        val btns = if (arr != null) (0 until arr.length()).map { arr.getJSONObject(it) }
                   else listOf(JSONObject().put("label", "知道了").put("action", "close"))
        btns.forEachIndexed { i, b ->
            buttons.addView(Ui.text(ctx, pal, b.optString("label", "知道了"), i == 0, 15f) {
                // Seen is reported before the action runs, on every button, including close.
                seen(n.optString("id"))
                // Any other action, such as close, just finishes. A url with no matching handler
                // is swallowed by runCatching, and the activity still finishes.
                when (b.optString("action")) {
                    "url" -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(b.optString("url")))) }
                    "feedback" -> FeedbackActivity.open(this@NoticeActivity, null)
                }
                finish()
            })
        }
        card.addView(buttons)
        val scrim = FrameLayout(ctx).apply {
            setBackgroundColor(0x66000000); setOnClickListener { } // 点遮罩不关
            // The card is the screen width minus 48dp, capped at 420dp.
            addView(card, FrameLayout.LayoutParams(
                minOf(resources.displayMetrics.widthPixels - dp(ctx, 48), dp(ctx, 420)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        setContentView(scrim)
    }

    private fun seen(id: String) {
        if (id.isBlank()) return
        // The post runs off the main thread, and any failure is discarded. A blank id sends
        // nothing.
        Thread { runCatching { Api.post("/v1/notice/seen", JSONObject().put("id", id)) } }.start()
    }

    /**
     * Back parses the extra again to get the id, because the parsed notice from onCreate is not
     * kept.
     */
    @Deprecated("返回键")
    override fun onBackPressed() { seen(intent.getStringExtra(EXTRA)?.let { runCatching { JSONObject(it).optString("id") }.getOrNull() } ?: ""); finish() }

    companion object {
        private const val EXTRA = "notice"
        /**
         * The process keeps only the last shown key and time, so two notices that alternate are
         * both shown every time.
         */
        private var lastKey = ""; private var lastAt = 0L
        fun show(n: JSONObject) {
            // Notices without an id are deduplicated by their title.
            val key = n.optString("id").ifBlank { n.optString("title") }
            val now = System.currentTimeMillis()
            // lastAt moves only when a notice is shown. For example, the same key at 0 ms and
            // again at 9,999 ms is dropped, but at 10,000 ms it shows.
            if (key == lastKey && now - lastAt < 10_000) return   // 10s 防抖：同一条不重复弹
            lastKey = key; lastAt = now
            App.main.post { App.instance.startActivity(Intent(App.instance, NoticeActivity::class.java)
                .putExtra(EXTRA, n.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)) }
        }
    }
}
