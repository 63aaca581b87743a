package com.belvoto.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test; README: mvn test -Dtest=Start): the backend stand-in comes up, App starts
 * from the manifest, and MainActivity is launched as the launcher does, following where it leads.
 * Prints what the screen shows and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun launch() {
        Backend
        var a: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (a.isFinishing) {
            val next = shadowOf(a).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            a = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        waitFor(3_000) { true }
        val root = a.window.decorView
        val w = root.resources.displayMetrics.widthPixels; val h = root.resources.displayMetrics.heightPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${a.javaClass.simpleName} ==\n" + texts(root).lines().filter { it.isNotBlank() }.joinToString("\n"))
        println("screenshot: target/screen.png")
    }
}
