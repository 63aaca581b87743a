/*
 * Asks the user for screen-capture permission from a visible activity. A granted result goes to
 * OverlayService as an ACTION_PROJECTION intent carrying the result code and the returned data
 * intent. The activity finishes after the result, whether the user granted or denied it. It also
 * finishes if the request cannot be launched.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle

/** 前台 Activity 申请录屏授权，结果交给 OverlayService。 */
class ProjectionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // API 34+ 用 createConfigForDefaultDisplay 指定默认显示器；更早版本用无参 createScreenCaptureIntent()。
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else @Suppress("DEPRECATION") mpm.createScreenCaptureIntent()
        // If the capture dialog cannot be launched, the activity closes without contacting the
        // service.
        try { @Suppress("DEPRECATION") startActivityForResult(intent, 7) } catch (_: Throwable) { finish() }
    }

    @Deprecated("Activity 结果回调")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code must match the 7 passed above. A denial or null data skips the service,
        // but the activity still finishes.
        if (requestCode == 7 && resultCode == RESULT_OK && data != null) {
            OverlayService.start(this, Intent().setAction(OverlayService.ACTION_PROJECTION)
                .putExtra(OverlayService.EXTRA_CODE, resultCode)
                .putExtra(OverlayService.EXTRA_DATA, data))   // 原样转交授权结果
        }
        finish()
    }
}
