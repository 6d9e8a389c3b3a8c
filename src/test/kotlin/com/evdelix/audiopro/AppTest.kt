/*
 * Test helpers: every test starts as a fresh install (the app's singletons outlive a Robolectric
 * test, so they are put back) and can reach the running session, click what a user sees, drag a
 * slider, answer a dialog and let the host start the service an activity asked for.
 */
package com.evdelix.audiopro

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Visualizer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVisualizer
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshInstall() {
        stopAll()
        Settings::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        Settings.userPresets.fill(null); Settings.theme = "classic"; Settings.showMeters = false
        Settings.levelerVolScaled = "unknown"; Settings.levelerVolSlope = -1f; Settings.levelerTap = "unknown"
        Themes.set("classic")
        // The host's clock starts again with each test; the engine's push times must too.
        (AudioEngine::class.java.getDeclaredField("lastPush").apply { isAccessible = true }.get(AudioEngine) as LongArray).fill(0)
    }

    @After fun stopAll() { AutoNormalize.stop(); Meters.stop(); AudioEngine.stop(); idle() }

    fun idle(ms: Long = 0) { if (ms > 0) ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper() }

    /** The running DynamicsProcessing session. */
    fun session(): DynamicsProcessing =
        AudioEngine::class.java.getDeclaredField("dp").apply { isAccessible = true }.get(AudioEngine) as DynamicsProcessing

    fun preEq(): FloatArray = FloatArray(session().getPreEqByChannelIndex(0).bandCount) { session().getPreEqBandByChannelIndex(0, it).gain }

    /** The phone's music volume, as a share of its maximum. */
    fun phoneVolume(share: Double) {
        val am = app.getSystemService(android.media.AudioManager::class.java)
        val max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, (max * share).roundToInt(), 0)
    }

    /** Feeds Probe's Visualizer with a steady output level (the phone's volume turned up). */
    fun playLevel(rmsDb: Float, peakDb: Float) {
        phoneVolume(1.0)
        val viz = Probe::class.java.getDeclaredField("viz").apply { isAccessible = true }.get(Probe) as Visualizer
        Shadow.extract<ShadowVisualizer>(viz).setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getPeakRms(m: Visualizer.MeasurementPeakRms): Int {
                m.mRms = (rmsDb * 100).toInt(); m.mPeak = (peakDb * 100).toInt(); return Visualizer.SUCCESS
            }
        })
    }

    inline fun <reified A : Activity> launch(): A = Robolectric.buildActivity(A::class.java).setup().get()

    /** Starts the activity [from] asked for, as the host would. */
    inline fun <reified A : Activity> follow(from: Activity): A =
        Robolectric.buildActivity(A::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /** Creates the service an activity or the tile started, as the host would. */
    fun hostStartsService(): EngineService =
        Robolectric.buildService(EngineService::class.java, shadowOf(app).nextStartedService).create().get().also { idle() }

    fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    /** The view described as [label], else the one that reads it. */
    fun find(root: View, label: String): View? = views(root).let { v ->
        v.firstOrNull { it.contentDescription == label } ?: v.firstOrNull { it is TextView && it.text.toString() == label } }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> all(root: View): List<T> = views(root).filterIsInstance<T>()

    fun Activity.view(label: String): View = find(window.decorView, label) ?: error("no \"$label\" on screen")

    fun Activity.click(label: String) { view(label).performClick(); idle() }

    /** The slider or knob in the row labelled [label]. */
    fun Activity.control(label: String): View = (view(label).parent as ViewGroup).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) }.first { it is android.widget.SeekBar } }

    /** A finger tap at [x] (0..1 across the view) and [y] (0..1 down it). */
    fun tap(v: View, x: Float, y: Float = 0.5f) {
        touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y); idle(50)
    }

    fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, action, v.paddingLeft + x * (v.width - v.paddingLeft - v.paddingRight), y * v.height, 0)
        v.dispatchTouchEvent(e); e.recycle(); idle()
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) { getButton(which).performClick(); idle() }

    fun AlertDialog.pick(item: Int) { listView.performItemClick(listView, item, item.toLong()); idle() }

    fun Dialog.input(): android.widget.EditText = all<android.widget.EditText>(window!!.decorView).first()
}
