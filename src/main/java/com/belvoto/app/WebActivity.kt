/*
 * Shows a titled page whose WebView loads the intent's URL only when its host equals the host of
 * Api.BASE. Any other URL is handed to the system viewer and the activity closes. Links followed
 * inside the page obey the same rule: same-host pages stay in the WebView, others open outside.
 */
package com.belvoto.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

/** API と同じホストの URL だけ WebView で開き、JS も許可。 */
class WebActivity : Activity() {
    /**
     * Keys for the URL and title extras that callers put on the launch intent.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val p = Palette(this)
        applySystemBars(p)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Hosts are compared exactly, so a subdomain of the API host counts as external.
        val base = Uri.parse(Api.BASE).host

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(p.bg)
            setPadding(dp(20), 0, dp(20), 0)
        }
        root.addView(Ui.nav(this, p, intent.getStringExtra(EXTRA_TITLE).orEmpty()))

        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    // 自サイト以外の外部リンクはシステムブラウザへ逃がす。
                    if (r.url.host == base) return false
                    // runCatching absorbs a failed launch, such as no app handling the link.
                    // Returning true still keeps the WebView from loading it.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                    return true
                }
            }
            setBackgroundColor(p.bg)
        }
        // Negative margins cancel the root's 20dp side padding, so the WebView spans the full
        // width while nav stays inset.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { marginStart = -dp(20); marginEnd = -dp(20) })
        root.padSystemBars()
        setContentView(root)

        // 受け取ったURLはドメイン一致のもののみ読み込む（それ以外は外部で開いて終了）。
        if (Uri.parse(url).host == base) web.loadUrl(url) else {
            // finish runs whether or not the external launch succeeded, so this screen never stays
            // open on a rejected URL.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            finish()
        }
    }
}
