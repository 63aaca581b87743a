/*
 * Takes text that was shared or picked from the text-processing menu and passes it to
 * OverlayService as an explore request, along with the referring package, then closes at once.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

class ReceiveActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PROCESS_TEXT carries a CharSequence extra, while other intents are read for EXTRA_TEXT
        // as a string.
        val t = if (intent?.action == Intent.ACTION_PROCESS_TEXT)
            intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
        else intent?.getStringExtra(Intent.EXTRA_TEXT)
        // Without overlay permission, MainActivity opens instead and the text is dropped.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(this, MainActivity::class.java))
        } else if (!t.isNullOrBlank()) {
            // Referring app's package, unless it is this app itself
            val src = referrer?.takeIf { it.scheme == "android-app" }?.host?.takeIf { it != packageName }
                ?: ExploreA11yService.lastPackage
            OverlayService.start(this, Intent().setAction(OverlayService.ACTION_EXPLORE).putExtra(OverlayService.EXTRA_TEXT, t).putExtra(OverlayService.EXTRA_PKG, src))
        }
        finish()
    }
}
