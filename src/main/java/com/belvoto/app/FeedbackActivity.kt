/*
 * Builds a feedback form with a category picker, a required content field, an optional contact
 * field and, when the launch intent carries a session id, a row to attach that session. Submit
 * trims and checks the content, builds a JSON payload from the views and posts it. On success it
 * stores the balance if the response has one, shows the server message and closes. On failure it
 * shows an error. The `category` field is written by the picker callback and read by the submit
 * handler.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * 意见反馈页：选择类型、填写内容和联系方式，可附带当前探索的 session，
 * 提交到 POST /v1/feedback/opinion（response 可带 balance、message）。
 */
class FeedbackActivity : Activity() {

    /**
     * Starts as the first segment label, so the picker shows a selection before any tap.
     */
    private var category = "解释不准"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val p = Palette(this)
        // A missing extra becomes "", which hides the attach row and leaves includeBox unchecked.
        val session = intent.getStringExtra(EXTRA_SESSION) ?: ""
        val word = intent.getStringExtra(EXTRA_WORD) ?: ""

        // Created outside the layout block so submit can read it even when the attach row is never
        // added; with a blank session it stays unchecked and session_id is sent as "".
        val includeBox = CheckMark(this, p).apply { checked = session.isNotBlank() }

        setContentView(Ui.page(this@FeedbackActivity, p) { root ->
            root.addView(Ui.nav(this@FeedbackActivity, p, "意见反馈"))
            root.addView(Ui.body(this@FeedbackActivity, p, "有效反馈奖励 5 积分，每天最多 3 次。", 13f).apply {
                setPadding(dp(2), dp(4), dp(2), dp(16))
            })

            root.addView(TextView(this@FeedbackActivity).apply {
                text = "类型"; sp(13f); setTextColor(p.sub); setPadding(dp(2), 0, 0, dp(6))
            })
            val segSlot = FrameLayout(this@FeedbackActivity)
            // 选中项变化时整体重建分段控件
            fun renderSeg() {
                // Clearing first keeps a single control in the slot; renderSeg calls itself again
                // only from the tap callback, not directly.
                segSlot.removeAllViews()
                segSlot.addView(Ui.segmented(this@FeedbackActivity, p,
                    listOf("解释不准", "功能建议", "使用问题", "其他"), category) {
                    // Category is set before the rebuild so the new control draws the tapped item
                    // as selected.
                    category = it; renderSeg()
                })
            }
            renderSeg(); root.addView(segSlot)

            // The pair's first is the view added to the page; its second is the input whose text
            // is read on submit.
            val contentF = Ui.field(this@FeedbackActivity, p, "内容（10～500 字）", "哪里不好用、哪里解释错了，越具体越好", maxLen = 500, multiLine = true)
            root.addView(contentF.first, Ui.lp(this@FeedbackActivity, top = 16))

            val contactF = Ui.field(this@FeedbackActivity, p, "联系方式（选填）", "微信、邮箱或手机号，方便我们回复", maxLen = 60)
            root.addView(contactF.first, Ui.lp(this@FeedbackActivity, top = 16))

            if (session.isNotBlank()) {
                root.addView(LinearLayout(this@FeedbackActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(44); setPadding(dp(2), dp(10), dp(2), 0)
                    addView(includeBox, LinearLayout.LayoutParams(dp(18), dp(18)))
                    addView(TextView(this@FeedbackActivity).apply {
                        // Only the first 16 characters of the word are shown.
                        text = "附带这次探索「${word.take(16)}」"; sp(13f); setTextColor(p.sub)
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
                    // A tap anywhere on the row toggles the box.
                    setOnClickListener { includeBox.checked = !includeBox.checked }
                })
            }

            root.addView(Ui.block(this@FeedbackActivity, p, "提交") {
                val content = contentF.second.text.toString().trim()
                // Length is counted after trimming, so 9 characters padded with spaces is still
                // rejected.
                if (content.length < 10) { toast("请至少写 10 个字"); return@block }
                // Every value is read from the views here on the UI thread, before the request
                // block is built.
                val payload = JSONObject()
                    .put("category", category)
                    .put("content", content)
                    .put("contact", contactF.second.text.toString().trim())
                    .put("session_id", if (includeBox.checked) session else "")

                bg {
                    // runCatching turns any thrown exception into a failure. An Api.Error shows
                    // its own message; any other exception, or a null message, shows the generic
                    // network text.
                    runCatching { Api.post("/v1/feedback/opinion", payload) }
                        .onSuccess { j ->
                            runOnUiThread {
                                // The stored balance changes only when the key is present.
                                if (j.has("balance")) App.settings.balance = j.optInt("balance")
                                toast(j.optString("message", "感谢反馈"))
                                finish()
                            }
                        }
                        .onFailure { e -> runOnUiThread { toast((e as? Api.Error)?.message ?: "提交失败，请检查网络") } }
                }
            }, Ui.lp(this@FeedbackActivity, top = 24, h = dp(52)))
        })
    }

    companion object {
        const val EXTRA_SESSION = "session"
        const val EXTRA_WORD = "word"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context. A null session, serverId or
         * selection becomes "", so the form opens without the attach row.
         */
        fun open(ctx: Context, s: Session?) {
            ctx.startActivity(Intent(ctx, FeedbackActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_SESSION, s?.serverId ?: "")
                .putExtra(EXTRA_WORD, s?.ctx?.selection ?: ""))
        }
    }
}
