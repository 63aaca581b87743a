package com.belvoto.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        assertTrue(App.settings.installReported)
    }
}
