/*
 * Drives the Advanced screen under Robolectric. Each test opens it from the main screen over a
 * running engine, works its controls through the AppTest helpers, then checks the shared Settings
 * object and the live DynamicsProcessing session. The tests cover the graphic EQ, the parametric
 * bands, the compressor and multiband split, the make-up dials, the limiter, Reset and Help,
 * saving presets, the meters and the console theme. Each test starts from the fresh-install state
 * that AppTest's @Before restores, so no test relies on another's edits.
 */
package com.evdelix.audiopro

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AdvancedScreenTest : AppTest() {

    /** The Advanced screen over a running engine, as the main screen's button opens it. */
    private fun open(): AdvancedActivity {
        val main = launch<MainActivity>()
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // The engine only runs once the host creates the service that the button asked for, so
        // hostStartsService must follow the click before the session exists.
        main.click("Turn Even Keel on"); hostStartsService()
        main.click("Advanced")
        // Advanced is started by the main screen, so follow builds it from the intent that
        // MainActivity fired.
        return follow(main)
    }

    /**
     * Matches by prefix because these labels end in values that change, such as the preset name or
     * a band's gain; it throws if no TextView matches.
     */
    private fun AdvancedActivity.text(startsWith: String): TextView =
        all<TextView>(window.decorView).first { it.text.startsWith(startsWith) }

    @Test fun `graphic EQ draws, selects, steps, undoes, flattens and resets its gain`() {
        val adv = open()
        val eq = all<EqCurveView>(adv.window.decorView).single()
        // Copied so the starting curve survives the drag, for the Undo check and the +0.5 dB step.
        val before = Settings.eq.copyOf(); val sessionBefore = preEq()
        // A stroke from the left middle up to the top right; y 0.1 is near the top, so the bands
        // it crosses are drawn to a high gain.
        touch(eq, MotionEvent.ACTION_DOWN, 0.1f, 0.5f)
        touch(eq, MotionEvent.ACTION_MOVE, 0.5f, 0.1f)
        touch(eq, MotionEvent.ACTION_MOVE, 0.9f, 0.1f)
        touch(eq, MotionEvent.ACTION_UP, 0.9f, 0.1f)
        idle(50)
        // The drag needs to lift at least ten bands above +8 dB.
        assertTrue(Settings.eq.count { it > 8f } >= 10)
        assertNotEquals(sessionBefore.toList(), preEq().toList())
        assertEquals("Preset: FM (edited)", adv.text("Preset:").text)
        adv.click("Undo")
        assertEquals(before.toList(), Settings.eq.toList())

        tap(eq, 0.5f)                               // ~632 Hz: nearest band 630 Hz
        assertEquals(15, eq.getSelectedBand())
        adv.click("Raise 0.5 dB")
        // From the starting curve's band 15, one step adds exactly 0.5 dB.
        assertEquals(before[15] + 0.5f, Settings.eq[15])
        assertEquals("630 Hz   +0.5 dB", adv.text("630 Hz").text)
        adv.click("Flatten")
        assertTrue(Settings.eq.all { it == 0f })

        Settings.eqGain = 3f
        val label = adv.view("EQ gain")
        // Two taps on the EQ gain label put the gain from 3 back to 0.
        tap(label, 0.5f); tap(label, 0.5f)
        assertEquals(0f, Settings.eqGain)
    }

    @Test fun `parametric bands take a filter type, frequency, mute and solo`() {
        val adv = open()
        adv.text("High-pass").performClick(); idle()
        dialog().pick(5)                            // Notch
        assertEquals("notch", Settings.param[0].type)
        val before = preEq()
        // The slider's midpoint lands near 632 Hz, the same log-scale midpoint as the EQ tap
        // above.
        tap(adv.control("Freq"), 0.5f)
        assertEquals(632f, Settings.param[0].freq, 15f)
        assertNotEquals(before.toList(), preEq().toList())

        adv.click("Mute band 5")
        assertEquals(0f, Settings.effectiveParam()[4].gain)
        adv.click("Solo band 6")
        // With band 6 soloed, all other bands give 0 gain, including band 5, which is still muted.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 1f), Settings.effectiveParam().map { it.gain })
        assertEquals(1f, (adv.view("Solo band 6").parent.parent as View).alpha)
        // The soloed band's row stays opaque and the other rows fade to half alpha.
        assertEquals(0.5f, (adv.view("Solo band 1").parent.parent as View).alpha)
    }

    @Test fun `compressor and multiband controls reach the session's compressor bands`() {
        val adv = open()
        adv.click("Low / Mid split 250 Hz")
        assertEquals(250f, session().getMbcBandByChannelIndex(0, 0).cutoffFrequency)
        tap(adv.control("Low"), 1f)                 // +6 dB: the low band works harder
        // Moving the Low slider by +6 dB lowers band 0's threshold 6 dB below the compressor's.
        assertEquals(Settings.comp.threshold - 6f, session().getMbcBandByChannelIndex(0, 0).threshold)
        tap(adv.control("Threshold"), 0.5f)
        assertEquals(-30f, Settings.comp.threshold, 1f)
        adv.click("Compressor on")
        assertEquals(false, Settings.comp.enabled)
        // With the compressor off, the session's band 1 has ratio 1, so it no longer compresses.
        assertEquals(1f, session().getMbcBandByChannelIndex(0, 1).ratio)
        adv.click("Multiband on")
        // With multiband off, band 1's crossover moves to 21 kHz, the same layout that
        // EngineRulesTest checks.
        assertEquals(21000f, session().getMbcBandByChannelIndex(0, 1).cutoffFrequency)
    }

    @Test fun `make-up dials, frequency chips and auto level reach the post EQ`() {
        val adv = open()
        val dial = all<Dial>(adv.window.decorView).first()
        touch(dial, MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        // Dragged well past the right edge so the first dial ends at a positive Low Boost.
        touch(dial, MotionEvent.ACTION_MOVE, 3f, 0.5f)
        touch(dial, MotionEvent.ACTION_UP, 3f, 0.5f)
        idle(50)
        assertTrue(Settings.makeup.lb > 0f)
        val low = session().getPostEqBandByChannelIndex(0, 4).gain
        assertTrue(low != 0f)
        adv.click("Low Boost frequency. Tap to change.")
        // One tap on the chip moves the Low Boost frequency choice to index 2.
        assertEquals(2, Settings.makeup.lbF)
        adv.click("Auto level")
        assertEquals(false, Settings.makeup.auto)
        idle(50)
        // Auto level subtracts a correction while it is on; once it is off, post-EQ band 4's gain
        // has to differ.
        assertNotEquals(low, session().getPostEqBandByChannelIndex(0, 4).gain)
    }

    @Test fun `limiter controls and Pre-Limiter Volume reach the session`() {
        val adv = open()
        tap(adv.control("Ceiling"), 0.5f)           // -6 dB
        assertEquals(-6f, session().getLimiterByChannelIndex(0).threshold, 0.5f)
        tap(adv.control("Pre-Limiter Volume"), 0.2f)
        assertEquals(25f, Settings.preLimPct.toFloat(), 2f)
        val label = adv.view("Pre-Limiter Volume")
        tap(label, 0.5f); tap(label, 0.5f)
        // A double tap on the label resets the volume to 100%.
        assertEquals(100, Settings.preLimPct)
        adv.click("Limiter on")
        // With the limiter off, channel 1's threshold also sits at -1 dB.
        assertEquals(-1f, session().getLimiterByChannelIndex(1).threshold)
    }

    @Test fun `Reset goes back to the preset as saved after a confirm, Help explains`() {
        val adv = open()
        adv.click("Flatten")
        adv.click("Reset")
        dialog().press()
        // The confirm restores the saved FM preset, so the flattened curve is gone.
        assertEquals(PRESETS.first { it.id == "fm" }.eq.toList(), Settings.eq.toList())
        assertEquals("FM", Settings.soundLabel())
        adv.click("Help")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun `Save to My Presets keeps the edited sound in a slot`() {
        val adv = open()
        adv.click("Flatten")
        adv.click("Save to My Presets")
        dialog().pick(4)
        // The name dialog opens after slot 4 is picked, and pressing its positive button saves.
        dialog().apply { input().setText("Flat FM"); press() }
        assertEquals("Flat FM", Settings.userPresets[4]!!.name)
        assertEquals("Preset: Flat FM", adv.text("Preset:").text)
    }

    @Test fun `input meters show the output level when allowed`() {
        // Loaded first and then changed, so the meter flag sits on top of the loaded settings.
        Settings.load(app); Settings.showMeters = true
        val adv = open()
        playLevel(-30f, -6f)
        idle(200)
        val bars = all<MeterBar>(adv.window.decorView)
        assertTrue(bars.first().isShown)
        // Reading -30 dB RMS and -6 dB peak, the two bars are expected at 0.5 and 0.9.
        assertEquals(listOf(0.5f, 0.9f), bars.map { it.level })   // rms, peak
    }

    @Test fun `under a console theme the screen is a rack of knobs`() {
        Settings.load(app); Settings.theme = "gc-black"; Themes.set("gc-black")
        val adv = open()
        assertTrue(all<RackLayout>(adv.window.decorView).isNotEmpty())
        val knob = all<Knob>(adv.window.decorView).first { it.max == 600 }   // band 1's frequency
        touch(knob, MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        touch(knob, MotionEvent.ACTION_MOVE, 2f, 0.5f)
        touch(knob, MotionEvent.ACTION_UP, 2f, 0.5f)
        assertTrue(Settings.param[0].freq > 40f)
        // The backdrop scene is rendered off the main thread and cached on disk.
        val until = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper every 20 ms, so the off-thread render can
        // finish and post back.
        while (ConsoleArt.backdrop == null && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        assertTrue(ConsoleArt.backdrop != null)
        assertTrue(app.cacheDir.list()!!.any { it.startsWith("ek_backdrop_v2_gc-black_") })
    }
}
