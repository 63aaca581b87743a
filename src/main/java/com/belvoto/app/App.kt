/*
 * Application that, at creation, stores itself, Settings and Store in companion fields, registers
 * a low-importance notification channel and starts install reporting. Those fields must be set
 * before anything reads them, including Api's request headers. onLoggedOut and toast post their UI
 * work to the main-thread Handler, so background threads can call them.
 */
package com.belvoto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = Settings(this)
        store = Store(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "浮标运行状态", NotificationManager.IMPORTANCE_LOW)
        )
        // This must follow the settings assignment, because Api reads App.settings.
        Api.reportInstallOnce() // 装机上报（失败下次启动重试）
    }

    /** 401 统一入口：登录失效 → 提示并回到登录页（已登出则不再处理） */
    fun onLoggedOut() {
        // Repeated 401s after logout return here, which prevents extra toasts and logins.
        if (!settings.loggedIn) return
        settings.logout()
        main.post { toast("登录已失效，请重新登录"); startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun toast(t: String) = main.post { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() }

    companion object {
        lateinit var instance: App
            private set
        lateinit var settings: Settings
            private set
        lateinit var store: Store
            private set
        /**
         * Created when the class is initialised and bound to the main looper, so posts run on the
         * UI thread.
         */
        val main = Handler(Looper.getMainLooper())
        const val CHANNEL = "overlay"
    }
}
