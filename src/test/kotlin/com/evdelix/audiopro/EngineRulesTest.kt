/*
 * Checks the engine's numeric rules without any screen. The filter maths in EqMath, the listening
 * and make-up compensation, the session's band layout, the limiter ceiling and the multiband split
 * are each read against expected values. The tests that use running() load Settings and start
 * AudioEngine, then read the DynamicsProcessing session directly.
 */
package com.evdelix.audiopro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

class EngineRulesTest : AppTest() {

    private fun running() { Settings.load(app); assertTrue(AudioEngine.start()) }

    @Test fun `a peaking band reads its gain at its centre and nothing two decades off, shelves ignore Q`() {
        // A 6 dB peak at 1 kHz reads its full gain at the centre and about 0 dB at 10 Hz, two
        // decades below.
        assertEquals(6.0, EqMath.biquadDb("peaking", 1000f, 6f, 1f, 1000.0), 0.01)
        assertEquals(0.0, EqMath.biquadDb("peaking", 1000f, 6f, 1f, 10.0), 0.05)
        for (hz in listOf(30.0, 300.0, 3000.0))
            // Q ranging from 0.3 to 5 leaves a low shelf's response unchanged at every tested
            // frequency.
            assertEquals(EqMath.biquadDb("lowshelf", 300f, 6f, 0.3f, hz), EqMath.biquadDb("lowshelf", 300f, 6f, 5f, hz), 1e-9)
        assertEquals(6.0, EqMath.biquadDb("lowshelf", 300f, 6f, 1f, 10.0), 0.05)
        assertEquals(6.0, EqMath.biquadDb("highshelf", 1000f, 6f, 1f, 20000.0), 0.1)
        // Gain does nothing on the other types; a low-pass is cut an octave above its corner.
        assertEquals(EqMath.biquadDb("lowpass", 1000f, 0f, 0.707f, 500.0), EqMath.biquadDb("lowpass", 1000f, 9f, 0.707f, 500.0), 1e-9)
        assertTrue(EqMath.biquadDb("lowpass", 1000f, 0f, 0.707f, 2000.0) < -10)
        // A notch cuts more than 60 dB at its own centre.
        assertTrue(EqMath.biquadDb("notch", 1000f, 0f, 1f, 1000.0) < -60)
        assertEquals(0.0, EqMath.biquadDb("allpass", 1000f, 6f, 1f, 3000.0), 1e-6)
    }

    @Test fun `the graphic EQ passes through its band gains and is flat beyond the ends`() {
        // Index 18 is the 1 kHz band. Below the first band and above the last, the curve holds the
        // end gains of -2 and +3 dB.
        val eq = FloatArray(32).also { it[18] = 4f; it[0] = -2f; it[31] = 3f }
        assertEquals(4.0, EqMath.responseDb(1000.0, eq, emptyList()), 1e-9)
        assertEquals(-2.0, EqMath.responseDb(12.0, eq, emptyList()), 1e-9)
        assertEquals(3.0, EqMath.responseDb(22000.0, eq, emptyList()), 1e-9)
        val mid = EqMath.responseDb(900.0, eq, emptyList())
        assertTrue(mid > 0 && mid < 4)
        // A parametric peak adds to the graphic curve: 4 dB from the EQ plus 6 dB from the band
        // gives 10 dB.
        assertEquals(4.0 + 6.0, EqMath.responseDb(1000.0, eq, listOf(ParamBand("peaking", 1000f, 6f, 1f))), 0.01)
    }

    @Test fun `listening and make-up compensation cancel the filters' mean power`() {
        Settings.load(app)
        for (k in listOf("earbuds", "car", "hifi")) {
            var mean = 0.0
            // Averages linear power over 48 log-spaced points from 40 Hz to 16 kHz (40 × 400). For
            // each profile the mean has to come back to 0 dB within 0.01.
            for (i in 0 until 48) mean += 10.0.pow(Listening.responseDb(k, 40.0 * 400.0.pow(i / 47.0)) / 10) / 48
            assertEquals(k, 0.0, 10 * log10(mean), 0.01)
        }
        assertEquals(0.0, Listening.responseDb("studio", 1000.0), 0.0)
        Settings.listenStrength = 2f
        // At strength 2, the earbuds profile's first filter reads 6 dB.
        assertEquals(6.0, Listening.filters("earbuds")[0].gain.toDouble(), 1e-6)

        val m = Makeup(lb = 6f, pr = 3f)
        val auto = MakeupEq.autoLevelDb(m)
        var num = 0.0; var den = 0.0
        for (i in 0 until 64) {
            val f = 20.0 * 1000.0.pow(i / 63.0)
            // A weight that is zero at 0 Hz and rises toward 1.58 at high frequencies. Over 64
            // points from 20 Hz to 20 kHz, the weighted mean power of the boosted curve must be 0
            // dB, so auto level cancels the boost exactly.
            val w = f * f / (f * f + 1444.0) * (1.0 + 0.58 * f * f / (f * f + 2829124.0))
            num += 10.0.pow(MakeupEq.responseDb(m, f) / 10) * w; den += w
        }
        assertTrue(auto < 0)
        assertEquals(0.0, 10 * log10(num / den), 0.01)
        assertEquals(0.0, MakeupEq.autoLevelDb(m.copy(auto = false)), 0.0)
    }

    @Test fun `the session's band layout spans 20 Hz to 20 kHz`() {
        running()
        val s = session()
        val cut = (0 until 96).map { s.getPreEqBandByChannelIndex(0, it).cutoffFrequency }
        assertTrue(cut.zipWithNext().all { (a, b) -> a < b })
        // The 96 pre-EQ bands step geometrically over the 1000× span from 20 Hz, so the first
        // cutoff is 20 × 1000^(1/96), about 21.5 Hz.
        assertEquals(20f * 1000f.pow(1f / 96), cut[0], 0.01f)
        // The top band's cutoff is 22 kHz, not 20 kHz.
        assertEquals(22000f, cut.last())
        assertEquals(24, s.getPostEqByChannelIndex(0).bandCount)
        assertEquals(22000f, s.getPostEqBandByChannelIndex(0, 23).cutoffFrequency)
    }

    @Test fun `the limiter ceiling is never above -1 dB and needs an infinite ratio`() {
        running()
        fun threshold(l: Lim): Float { Settings.lim = l; AudioEngine.applyAll(); return session().getLimiterByChannelIndex(0).threshold }
        assertEquals(-3f, threshold(DEFAULT_LIM.copy(ceiling = -3f)))
        assertEquals(-1f, threshold(DEFAULT_LIM.copy(ceiling = -0.5f)))
        // A ratio other than infinite leaves the ceiling at -1 dB, as does turning the limiter
        // off.
        assertEquals(-1f, threshold(DEFAULT_LIM.copy(ceiling = -6f, ratio = 10f)))
        assertEquals(-1f, threshold(DEFAULT_LIM.copy(ceiling = -6f, enabled = false)))
        assertEquals(100f, session().getLimiterByChannelIndex(0).ratio)
    }

    @Test fun `the multiband split crosses at X1 and X2 with per-band thresholds and speeds`() {
        running()
        Settings.comp = Comp(true, -20f, 3f, 0.01f, 0.2f, 6f, 2f, 0f)
        Settings.lim = DEFAULT_LIM.copy(makeup = 1f); Settings.preLimPct = 100
        Settings.mb = MultiBand(true, 2, 0, 3f, 0f, -2f)
        AudioEngine.applyAll()
        val b = (0..2).map { session().getMbcBandByChannelIndex(0, it) }
        assertEquals(listOf(250f, 2500f, 22000f), b.map { it.cutoffFrequency })
        // The compressor threshold is -20. The low band's 3 lowers it to -23, and the high band's
        // -2 raises it to -18.
        assertEquals(listOf(-23f, -20f, -18f), b.map { it.threshold })
        // The 10 ms attack is doubled for the low band and scaled by 0.75 for the high band. The
        // 200 ms release becomes 300 and 120 ms.
        assertEquals(listOf(20f, 10f, 7.5f), b.map { it.attackTime })
        // Release is compared by magnitude, rounded to whole milliseconds.
        assertEquals(listOf(300f, 200f, 120f), b.map { abs(it.releaseTime).let { r -> Math.round(r).toFloat() } })
        assertTrue(b.all { it.postGain == 3f && it.ratio == 3f })

        Settings.mb = Settings.mb.copy(on = false); AudioEngine.applyAll()
        val off = (0..2).map { session().getMbcBandByChannelIndex(0, it) }
        // With the split off, the crossovers move to 20 and 21 kHz and every band takes the
        // compressor's -20 dB threshold.
        assertEquals(listOf(20000f, 21000f, 22000f), off.map { it.cutoffFrequency })
        assertTrue(off.all { it.threshold == -20f })
    }
}
