/*
 * Tests the loudness leveler at three levels. The first is the Leveler state machine fed synthetic
 * 100 ms loudness frames. The second is LevelerMeter turning stereo PCM into those frames. The
 * third is AutoNormalize learning from a shadowed Visualizer how the device's reading relates to
 * the phone volume and to the engine's own gain. The Visualizer tests start the engine and
 * AutoNormalize, then replace the Visualizer's source so that each measurement returns a level
 * computed on demand.
 */
package com.evdelix.audiopro

import android.media.AudioManager
import android.media.audiofx.Visualizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

class LevelerTest : AppTest() {

    /**
     * Inverts L = -0.691 + 10·log10(ms) to get a mean square from loudness; -20 LUFS gives about
     * 0.0117.
     */
    private fun ms(lufs: Double) = 10.0.pow((lufs + 0.691) / 10)

    /** Steps [lev] for [seconds] of 100 ms frames at [lufs] (null = silence). */
    private fun Leveler.feed(lufs: Double?, seconds: Double, speed: Int = 0, target: Double = -14.0, boost: Double = 6.0): Double {
        var g = gainDb
        // Makes seconds × 10 frames, truncated, so 0.3 s is 3 steps. Silence is fed as a mean
        // square of 0.
        repeat((seconds * 10).toInt()) { g = step(if (lufs == null) 0.0 else ms(lufs), 0.1, target, boost, 0.0, speed) }
        return g
    }

    @Test fun `measure stamps a gain, settle only eases down, then it locks`() {
        val quick = Leveler()
        quick.feed(-20.0, 0.3)
        // At -20 LUFS against the -14 target, the stamp is +6 dB.
        assertEquals(6.0, quick.gainDb, 1e-6)            // provisional stamp after 0.3 s
        assertEquals(LevelerPhase.MEASURE, quick.phase)
        quick.feed(-20.0, 0.8)
        assertEquals(LevelerPhase.LOCKED, quick.phase)   // speed 0: no settle window

        val slow = Leveler()
        slow.feed(-18.0, 3.1, speed = 1)
        assertEquals(LevelerPhase.SETTLE, slow.phase)
        // -18 LUFS against -14 gives +4 dB.
        assertEquals(4.0, slow.gainDb, 0.01)
        slow.feed(-16.0, 5.0, speed = 1)                 // louder: eased down toward -14 - (-16)
        assertTrue(slow.gainDb < 4.0 && slow.gainDb >= 2.0)
        slow.feed(-22.0, 10.0, speed = 1)                // quieter: never raised above the stamp
        assertTrue(slow.gainDb < 4.0)
        assertEquals(LevelerPhase.LOCKED, slow.phase)
    }

    @Test fun `a loud jump cuts and re-measures, a silent gap re-measures, retarget shifts the gain`() {
        val lev = Leveler()
        lev.feed(-20.0, 1.1)
        lev.feed(-4.0, 1.5)
        assertEquals(LevelerWhy.LOUDER, lev.why)
        assertTrue(lev.gainDb < 0)
        val cut = lev.gainDb

        val gap = Leveler()
        gap.feed(-20.0, 1.1)
        // After 3.5 s of silence the leveler is still locked; 0.6 s more, 4.1 s in all, makes it
        // measure again.
        gap.feed(null, 3.5)
        assertEquals(LevelerPhase.LOCKED, gap.phase)
        gap.feed(null, 0.6)
        assertEquals(LevelerWhy.GAP, gap.why)
        assertEquals(LevelerPhase.MEASURE, gap.phase)
        assertEquals(6.0, gap.gainDb, 1e-6)              // the gain is kept

        val capped = Leveler()
        capped.feed(-20.0, 1.1, boost = 3.0)             // wants +6, held at +3
        // The measured +6 shifted by -4 gives +2, which is under the +3 cap. Shifted by +1 it
        // gives +7, which is held at +3.
        capped.retarget(-4.0, 3.0)
        assertEquals(2.0, capped.gainDb, 1e-6)
        capped.retarget(1.0, 3.0)
        assertEquals(3.0, capped.gainDb, 1e-6)
        // The -4 LUFS jump wants -10 dB against -14, and the cut it made must stay above -18 dB.
        assertTrue(cut > -18.0)
    }

    @Test fun `LevelerMeter K-weights stereo PCM into 100 ms ticks and returns the leveler gain`() {
        val meter = LevelerMeter(48000.0)
        val frames = 4800
        val pcm = FloatArray(frames * 2)
        var gain = 0.0
        var n = 0
        repeat(40) {                                     // 4 s of a 1 kHz sine at -20 dBFS in both channels
            // 4800 frames at 48 kHz is 100 ms per call. The samples are interleaved left and
            // right, and n carries across calls so the sine never restarts.
            for (f in 0 until frames) { val v = (0.1 * sin(2 * PI * 1000 * n++ / 48000.0)).toFloat(); pcm[2 * f] = v; pcm[2 * f + 1] = v }
            gain = meter.process(pcm, frames, 2, LevelerSettings(target = -24.0))
        }
        // A 0.1-amplitude sine in both channels reads -20 LUFS, so the -24 target asks for -4 dB.
        assertEquals(-4.0, gain, 0.1)                    // it reads -20 LUFS
        assertEquals(LevelerPhase.LOCKED, meter.lev.phase)
        // With the leveler off, the meter returns exactly 0 dB.
        assertEquals(0.0, meter.process(pcm, frames, 2, LevelerSettings(on = false, target = -24.0)), 0.0)
    }

    private fun running(): Visualizer {
        Settings.load(app)
        grant(android.Manifest.permission.RECORD_AUDIO)
        assertTrue(AudioEngine.start()); assertTrue(AutoNormalize.start(app))
        phoneVolume(1.0)
        return probe()
    }

    private fun probe() = Probe::class.java.getDeclaredField("viz").apply { isAccessible = true }.get(Probe) as Visualizer

    private fun Visualizer.reads(rmsDb: () -> Float) = Shadow.extract<ShadowVisualizer>(this).setSource(object : ShadowVisualizer.VisualizerSource {
        override fun getPeakRms(m: Visualizer.MeasurementPeakRms): Int {
            // The readings are in hundredths of a dB, and the peak is placed 6 dB above the RMS.
            m.mRms = (rmsDb() * 100).toInt(); m.mPeak = m.mRms + 600; return Visualizer.SUCCESS
        }
    })

    @Test fun `AutoNormalize learns how far the reading follows the phone volume`() {
        val viz = running()
        val am = app.getSystemService(AudioManager::class.java)
        // This phone measures after its volume: the reading moves 0.8 dB per volume dB.
        viz.reads { -20f + 0.8f * am.getStreamVolumeDb(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC), 2) }
        idle(3000)
        phoneVolume(0.8)                                 // -20 dB
        idle(3000)
        // A reading that moves 0.8 dB per volume dB is learned as volume-scaled, with a slope near
        // 0.8.
        assertEquals("yes", Settings.levelerVolScaled)
        assertEquals(0.8f, Settings.levelerVolSlope, 0.02f)
    }

    @Test fun `AutoNormalize tells whether the reading comes before or after its gain`() {
        val viz = running()
        Settings.levSpeed = 2                            // a long measure: no second stamp in the window
        viz.reads { -6f }                                // loud: the first stamp cuts about 11 dB
        idle(2000)
        // A reading that ignores the cut made by the first stamp shows that the tap sits before
        // the gain.
        assertEquals("pre", Settings.levelerTap)

        AutoNormalize.stop(); AutoNormalize.start(app)
        // Restarted so it learns again; this time the reading includes the session's input gain,
        // so the tap must be found after the gain.
        probe().reads { -6f + session().getInputGainByChannelIndex(0) }
        idle(2000)
        assertEquals("post", Settings.levelerTap)
    }
}
