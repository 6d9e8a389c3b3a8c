/*
 * The start: runs the app on its Android host (Robolectric) the way a user would. It launches
 * MainActivity, turns processing on with the power button (the host starts the service the button
 * asked for), opens the Advanced screen with its button, prints what a user reads and writes PNG
 * screenshots of both screens to target/. Run only by name (README).
 */
package com.evdelix.audiopro

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.RECORD_AUDIO)
        click(main, "Turn Even Keel on")
        // The host's part: Android creates the service the button started.
        val service = Robolectric.buildService(EngineService::class.java, shadowOf(app).nextStartedService).create().get()
        ShadowLooper.idleMainLooper()
        val n = shadowOf(service).lastForegroundNotification
        println("Sound: " + Settings.soundLabel())
        println("Engine: " + AudioEngine.engineInfo)
        println("Notification: " + n?.extras?.getCharSequence(Notification.EXTRA_TITLE) + " - " +
            n?.extras?.getCharSequence(Notification.EXTRA_TEXT))
        snap(main, "main-screen.png")
        click(main, "Advanced")
        val adv = Robolectric.buildActivity(AdvancedActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        snap(adv, "advanced-screen.png")
        println("Screenshots: target/main-screen.png, target/advanced-screen.png")
    }

    private fun click(a: Activity, label: String) {
        val v = find(a.window.decorView, label) ?: error("no \"$label\" on screen")
        v.performClick(); ShadowLooper.idleMainLooper()
    }

    private fun find(v: View, label: String): View? {
        if (v.contentDescription == label || (v is TextView && v.text.toString() == label)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    /** The whole scrolling screen, not just what fits the window, over the window background. */
    private fun snap(a: Activity, name: String) {
        val scroll = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        val content = scroll.getChildAt(0)
        val w = scroll.width; val h = content.height + scroll.paddingTop + scroll.paddingBottom
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        a.window.decorView.background?.apply { setBounds(0, 0, w, h); draw(c) }
        c.translate(scroll.paddingLeft.toFloat(), scroll.paddingTop.toFloat())
        content.draw(c)
        File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
