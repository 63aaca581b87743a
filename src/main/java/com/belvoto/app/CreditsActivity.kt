/*
 * Shows the user's credit balance, masked phone, per-mode costs and recent ledger entries, and
 * offers logout. onCreate renders at once from cached App.settings values, then requests /v1/me
 * and /v1/ledger inside a bg block. Each request is wrapped in runCatching, so a failure yields
 * null instead of throwing. Results are applied through runOnUiThread to the me and items fields
 * and to App.settings. render then rebuilds the whole content view from that shared state, so it
 * can run before any data arrives and uses defaults for every missing field.
 */
package com.belvoto.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class CreditsActivity : Activity() {
    private lateinit var p: Palette
    /**
     * Stays null until a /v1/me call succeeds; until then render has no purchase button and shows
     * default prices.
     */
    private var me: JSONObject? = null
    /**
     * Ledger entries in server order; while empty, render shows the "no records" placeholder.
     */
    private var items: List<JSONObject> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Palette(this)
        // The first render uses only cached settings and defaults, so the screen is filled while
        // the requests are pending.
        render()
        bg {
            // The two requests are independent, so a failure of one does not stop the other's
            // result from being applied.
            val meJson = runCatching { Api.get("/v1/me") }.getOrNull()
            val ledger = runCatching { Api.get("/v1/ledger") }.getOrNull()
            runOnUiThread {
                if (meJson != null) {
                    me = meJson
                    // optInt yields 0 when "balance" is missing, so such a response shows 0 rather
                    // than the dash.
                    App.settings.balance = meJson.optInt("balance")
                    App.settings.phoneMasked = meJson.optString("phone")
                }
                if (ledger != null) {
                    // Keep the previous list when the response has no "items" array
                    ledger.optJSONArray("items")?.let { a -> items = (0 until a.length()).map { a.getJSONObject(it) } }
                }
                // The toast appears only when both requests failed; after a partial failure, the
                // failed part keeps its earlier data without notice.
                if (meJson == null && ledger == null) toast("加载失败，请检查网络")
                // Skips rebuilding the views if the activity is already closing when the responses
                // arrive.
                if (!isFinishing) render()
            }
        }
    }

    private fun render() {
        // Every call builds a new view tree and replaces the content view, so render can be called
        // repeatedly.
        val s = App.settings
        setContentView(Ui.page(this, p) { root ->
            root.addView(Ui.nav(this, p, "我的积分"))

            val big = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                setPadding(dp(2), dp(16), dp(2), 0)
            }
            big.addView(TextView(this).apply {
                // A negative balance shows a dash: -1 renders "—" and 12 renders "12".
                text = if (s.balance >= 0) s.balance.toString() else "—"
                sp(60f)
                typeface = Fonts.serif(600)
                setTextColor(p.text)
                includeFontPadding = false
            })
            big.addView(TextView(this).apply {
                text = "积分"
                sp(15f)
                setTextColor(p.sub)
                setPadding(dp(6), 0, 0, dp(8))
            })
            root.addView(big)
            root.addView(TextView(this).apply {
                text = s.phoneMasked
                sp(13f)
                setTextColor(p.sub)
                setPadding(dp(2), dp(12), dp(2), dp(8))
            })
            // The purchase button appears only when me holds a non-blank purchase_url.
            me?.optString("purchase_url")?.takeIf { it.isNotBlank() }?.let { url ->
                root.addView(Ui.block(this, p, "购买积分") { Api.openWeb(this, url, "购买积分") }, Ui.lp(this, 8, dp(52)))
            }

            root.addView(Ui.section(this, p, "每次消耗"))
            val costs = me?.optJSONObject("costs")
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = panel(this@CreditsActivity, p)
            }
            // Each price falls back twice, once when me or costs is null and once when the key is
            // missing; a costs object without "fast" gives 1.
            val rows = listOf(
                Ui.costRow(this, p, "极速", "不质检，约 15 秒", (costs?.optInt("fast", 1) ?: 1).toString()),
                Ui.costRow(this, p, "均衡", "带质检，约 1 分钟", (costs?.optInt("balanced", 2) ?: 2).toString()),
                Ui.costRow(this, p, "高质量", "更强的模型", (costs?.optInt("quality", 5) ?: 5).toString()),
                Ui.costRow(this, p, "深想", "在上面任一种的基础上", "+${me?.optInt("deepthink_cost", 1) ?: 1}"),
                Ui.costRow(this, p, "追问", "每次探索前 ${me?.optInt("followup_free", 3) ?: 3} 轮免费", "${me?.optInt("followup_cost", 1) ?: 1} / 轮"),
            )
            // Separators go only between rows, so the five rows get four hairlines.
            rows.forEachIndexed { i, r ->
                if (i > 0) card.addView(Ui.hairline(this, p))
                card.addView(r)
            }
            root.addView(card)
            root.addView(Ui.body(this, p, "解释失败、常识词、解释完成前关闭会退还积分；失败后重试不扣积分。", 12.5f).apply { setPadding(dp(2), dp(10), dp(2), 0) })

            root.addView(Ui.section(this, p, "最近流水"))
            // When this placeholder is shown, the loop below adds nothing.
            if (items.isEmpty()) root.addView(Ui.body(this, p, "还没有记录", 13.5f).apply { setPadding(dp(2), 0, dp(2), 0) })
            val dtf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            items.forEachIndexed { i, it ->
                if (i > 0) root.addView(Ui.hairline(this, p))
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(2), dp(12), dp(2), dp(12))
                }
                val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                left.addView(TextView(this).apply {
                    text = it.optString("title")
                    sp(15f)
                    setTextColor(p.text)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
                // "created" is read as seconds since the epoch, possibly fractional, and formatted
                // in the device's default time zone; 1.5 becomes 1500 ms.
                val time = dtf.format(Date((it.optDouble("created") * 1000).toLong()))
                left.addView(TextView(this).apply {
                    // Blank parts are dropped so that a missing "sub" leaves no stray separator;
                    // the remaining parts are joined with a full-width space.
                    text = listOf(it.optString("sub"), time).filter { s -> s.isNotBlank() }.joinToString("　")
                    sp(12.5f)
                    setTextColor(p.sub)
                })
                // Zero width with weight 1 gives the title column all remaining space, which
                // pushes the delta to the row's end.
                row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
                val delta = it.optInt("delta")
                row.addView(TextView(this).apply {
                    // A delta of 5 renders "+5", and -3 renders "−3" because the sign is restored
                    // by negating.
                    text = if (delta > 0) "+$delta" else "−${-delta}"
                    sp(16f)
                    typeface = Fonts.serif(600)
                    setTextColor(if (delta > 0) p.accent else p.text)
                })
                root.addView(row)
            }

            root.addView(Ui.text(this, p, "退出登录") {
                AlertDialog.Builder(this)
                    .setMessage("退出后需要重新用手机号登录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出") { _, _ ->
                        App.settings.logout()
                        // NEW_TASK with CLEAR_TASK removes the existing activities from the task,
                        // so Back cannot return here after logout.
                        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }.show()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(32)
            })
        })
    }
}
