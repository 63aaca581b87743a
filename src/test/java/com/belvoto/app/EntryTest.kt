/*
 * Checks how intents from outside reach OverlayService or the app. ReceiveActivity turns
 * process-text and share intents into an ACTION_EXPLORE service start carrying the text when
 * overlays may be drawn, and opens MainActivity when they may not. ProjectionActivity asks for
 * screen capture and forwards the granted result to the service. Assertions read the service or
 * activity that Robolectric records as started, without running it.
 */
package com.belvoto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The ways in from other apps and from the system: text selection, share, screen capture. */
class EntryTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so it handles its intent before
     * the test reads anything.
     */
    private fun receive(i: Intent) = Robolectric.buildActivity(ReceiveActivity::class.java, i).setup().get()

    @Test fun selectedAndSharedTextStartAnExploration() {
        ShadowSettings.setCanDrawOverlays(true)
        receive(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "非常道"))
        val sel = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_EXPLORE to "非常道", sel.action to sel.getStringExtra(OverlayService.EXTRA_TEXT))
        receive(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "非常名"))
        assertEquals("非常名", shadowOf(app).nextStartedService.getStringExtra(OverlayService.EXTRA_TEXT))
        // The manifest must register exactly one plain-text process-text handler, and it must be
        // ReceiveActivity.
        val filters = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)
        assertEquals(ReceiveActivity::class.java.name, filters.single().activityInfo.name)
    }

    @Test fun withoutOverlayPermissionTheAppOpensInstead() {
        // Overlay permission is not granted in this test, so the share opens MainActivity instead
        // of starting the service.
        val a = receive(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "非常名"))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun grantedScreenCaptureGoesToTheBubble() {
        val c = Robolectric.buildActivity(ProjectionActivity::class.java).setup()
        val ask = shadowOf(c.get()).nextStartedActivityForResult
        // Delivers an approval to the activity's pending capture request, as the system would.
        shadowOf(c.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("grant:1")))
        val svc = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_PROJECTION, svc.action)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra(OverlayService.EXTRA_CODE, 0))
        // The activity finishes once it has forwarded the grant.
        assertEquals(c.get().isFinishing, true)
    }
}
