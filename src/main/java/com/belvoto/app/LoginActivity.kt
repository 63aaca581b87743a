/*
 * Builds a phone-number sign-in screen in code: a phone field, a code field whose action button
 * requests an SMS code, a consent checkbox and a login button. sendCode validates the number and
 * posts it to the SMS endpoint. On success it starts a 60-second countdown, held in timer, that
 * blocks further sends until it finishes. login requires the consent box, validates both inputs,
 * posts them with the device id, stores the returned token and opens MainActivity. Network results
 * come back through runOnUiThread before any view or toast is touched.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

/**
 * 手机号验证码登录。新用户注册赠送 50 积分。
 */
class LoginActivity : Activity() {

    /**
     * Non-null only while a resend countdown is running. sendCode refuses to send while it is set,
     * onFinish clears it and onDestroy cancels it.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are assigned inside the page-building lambda, yet the login button's click handler
        // reads them, so they are declared up here as lateinit.
        lateinit var phoneEt: EditText
        lateinit var codeEt: EditText
        var sendBtn: TextView? = null
        val p = Palette(this)
        val checkMark = CheckMark(this, p)

        setContentView(Ui.page(this, p) { col ->
            col.addView(MoleMarkView(this, p, 52, MoleMarkView.Mode.PLAIN),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = dp(64); it.marginStart = dp(2)
                })

            val h = TextView(this).apply {
                text = "Digwhy"; sp(30f); typeface = Fonts.serif(600); setTextColor(p.text)
                tracking(0.08f); includeFontPadding = false
            }
            h.setPadding(dp(2), dp(24), dp(2), 0)
            col.addView(h)
            col.addView(Ui.body(this, p, "复制一句，挖出所以然", 15f).also {
                it.includeFontPadding = false
                it.setPadding(dp(2), dp(12), dp(2), dp(40))
            })

            val phoneF = Ui.field(this, p, "手机号", "11 位手机号", InputType.TYPE_CLASS_PHONE, 11)
            phoneEt = phoneF.second
            col.addView(phoneF.first)

            // sendBtn is still null when this lambda is created. It reads the variable on tap,
            // after it has been assigned from codeF.third.
            val onSend = { sendCode(phoneEt, sendBtn) }
            val codeF = Ui.field(this, p, "验证码", "6 位验证码",
                InputType.TYPE_CLASS_NUMBER, 6, action = "获取验证码", onAction = onSend)
            codeEt = codeF.second
            sendBtn = codeF.third
            col.addView(codeF.first, Ui.lp(this, top = 16))

            // Tapping the row, its text or the mark itself flips checkMark.checked.
            // LinkMovementMethod keeps links in the policy text clickable, and the transparent
            // highlight colour hides the tap flash on them.
            val agree = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                minimumHeight = dp(44)
                setPadding(dp(2), dp(14), dp(2), dp(6))
                addView(checkMark, LinearLayout.LayoutParams(dp(18), dp(18)).also {
                    it.topMargin = dp(2)
                })
                val agreeTv = TextView(this@LoginActivity).apply {
                    text = policyText(this@LoginActivity, p, "已阅读并同意")
                    sp(13f); setTextColor(p.sub); lineHeightEm(1.6f)
                    movementMethod = LinkMovementMethod.getInstance()
                    highlightColor = Color.TRANSPARENT
                    setOnClickListener { checkMark.checked = !checkMark.checked }
                }
                addView(agreeTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
                    it.marginStart = dp(10)
                })
                setOnClickListener { checkMark.checked = !checkMark.checked }
                contentDescription = "已阅读并同意用户协议和隐私政策"
            }
            checkMark.setOnClickListener { checkMark.checked = !checkMark.checked }
            col.addView(agree, Ui.lp(this, top = 6))

            col.addView(Ui.block(this, p, "登录") {
                // Both inputs are trimmed here, so surrounding spaces do not make the patterns in
                // login fail.
                login(phoneEt.text.toString().trim(), codeEt.text.toString().trim(), checkMark.checked)
            }, Ui.lp(this, top = 8, h = dp(52)))

            col.addView(Ui.body(this, p,
                "新用户注册即送 50 积分\n验证码短信由阿里云发送，签名为「示例科技」", 12.5f).also {
                it.gravity = Gravity.CENTER
            }, Ui.lp(this, top = 48))
        })
    }

    private fun sendCode(phoneEt: EditText, btn: TextView?) {
        val phone = phoneEt.text.toString().trim()
        // Accepts 11 digits that start with 1 followed by a digit from 3 to 9. For example,
        // 13812345678 passes while 12812345678 fails.
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) { toast(this, "请输入 11 位手机号"); return }
        // A running countdown means a code was sent less than 60 seconds ago, so repeat taps are
        // ignored.
        if (timer != null) return
        // Disabled before the request so a second tap cannot start another send. It is re-enabled
        // either on failure or when the countdown ends.
        btn?.isEnabled = false
        bg(this) {
            val r = runCatching { Api.post("/v1/auth/sms", JSONObject().put("phone", phone)) }
            runOnUiThread {
                if (r.isFailure) {
                    btn?.isEnabled = true
                    // An Api.Error shows its own message, and any other exception shows the
                    // generic network text.
                    toast(this, (r.exceptionOrNull() as? Api.Error)?.message ?: "发送失败，请检查网络")
                    return@runOnUiThread
                }
                toast(this, "验证码已发送")
                // Counts down 60 seconds with a tick every second. The expression ms / 1000 + 1
                // rounds the remaining time up, so with 59500 ms left the button shows 60.
                timer = object : CountDownTimer(60_000L, 1000L) {
                    override fun onTick(ms: Long) {
                        btn?.text = "${ms / 1000 + 1} 秒后重发"
                    }
                    override fun onFinish() {
                        // Setting timer back to null here is what lets sendCode send again.
                        btn?.text = "获取验证码"; btn?.isEnabled = true; timer = null
                    }
                }.start()
            }
        }
    }

    private fun login(phone: String, code: String, agreed: Boolean) {
        if (!agreed) { toast(this, "请先阅读并同意用户协议和隐私政策"); return }
        // 登录须勾选同意，记录数据处理知情同意
        App.settings.dataConsent = true
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) { toast(this, "请输入 11 位手机号"); return }
        // Accepts a code of 4 to 6 digits, for example 1234 or 123456.
        if (!code.matches(Regex("^\\d{4,6}$"))) { toast(this, "请输入验证码"); return }
        bg(this) {
            val r = runCatching {
                Api.post("/v1/auth/login",
                    JSONObject().put("phone", phone).put("code", code).put("device", App.settings.deviceId))
            }
            runOnUiThread {
                if (r.isFailure) toast(this, (r.exceptionOrNull() as? Api.Error)?.message ?: "登录失败，请检查网络")
                if (r.isSuccess) {
                    val res = r.getOrThrow()
                    App.settings.token = res.optString("token")
                    // optBoolean treats a missing is_new key as false, so the bonus toast appears
                    // only when the server explicitly marks the account as new.
                    if (res.optBoolean("is_new")) toast(this, "注册成功，已赠送 50 积分")
                    Api.refreshMe()
                    // finish() removes this screen so Back from MainActivity does not lead here.
                    // CLEAR_TOP also clears anything above an existing MainActivity in the task.
                    startActivity(Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
            }
        }
    }

    /**
     * finishAffinity also closes the activities below this one with the same affinity, so no
     * earlier screen reappears behind the login page.
     */
    @Deprecated("返回键")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 返回即退出 App
        finishAffinity()
    }

    /**
     * Cancelling the countdown stops onTick from writing to the button of a destroyed activity.
     */
    override fun onDestroy() { timer?.cancel(); super.onDestroy() }
}
