package com.belvoto.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import android.app.NotificationManager


class AppStartTest : AppTest() {
    companion object {
        // Up before the App starts, so its install report reaches it.
        @BeforeClass @JvmStatic fun up() { Backend }
    }

    @Test fun startMakesChannelAndReportsInstallOnce() {
        val app = RuntimeEnvironment.getApplication() as App
        assertEquals("浮标运行状态", app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL).name)
        waitFor { App.settings.installReported }
        // A failed report leaves the flag down, so the next start tries again.
        App.settings.installReported = false
        var asked = false
        scripted({ _, _ -> asked = true; 500 to "" }) {
            Api.reportInstallOnce()
            waitFor { asked }
            Thread.sleep(300)
        }
        assertFalse(App.settings.installReported)
    }
}
