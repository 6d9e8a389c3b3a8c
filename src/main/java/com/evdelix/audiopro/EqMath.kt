/*
 * Predicts the tone EQ's frequency response. biquadDb gives the magnitude of one biquad filter,
 * with the coefficients Web Audio's BiquadFilterNode defines, computed at a fixed 48 kHz sample
 * rate. responseDb adds the 32-band graphic EQ, interpolated smoothly between its bands on a log
 * frequency axis, to the parametric bands' biquads.
 */
package com.evdelix.audiopro

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object EqMath {
    private const val FS = 48000.0

    /**
     * Magnitude in dB at [hz] of one filter. Gain acts only on peaking and the shelves; Q does
     * nothing on a shelf (slope 1), and for low-pass and high-pass it is a resonance in dB, as in
     * Web Audio. An unknown type is flat.
     */
    fun biquadDb(type: String, freq: Float, gain: Float, q: Float, hz: Double): Double {
        val w0 = 2.0 * PI * freq.toDouble().coerceIn(1.0, FS / 2 - 1) / FS
        val cw = cos(w0); val sw = sin(w0)
        val a = 10.0.pow(gain / 40.0)
        val qq = q.toDouble().coerceAtLeast(1e-4)
        val alphaQ = sw / (2.0 * qq)
        val alphaDb = sw / (2.0 * 10.0.pow(qq / 20.0))
        val alphaS = sw / 2.0 * sqrt(2.0)
        val sa = 2.0 * alphaS * sqrt(a)
        // b0, b1, b2, a0, a1, a2
        val c = when (type) {
            "lowpass" -> doubleArrayOf((1 - cw) / 2, 1 - cw, (1 - cw) / 2, 1 + alphaDb, -2 * cw, 1 - alphaDb)
            "highpass" -> doubleArrayOf((1 + cw) / 2, -(1 + cw), (1 + cw) / 2, 1 + alphaDb, -2 * cw, 1 - alphaDb)
            "peaking" -> doubleArrayOf(1 + alphaQ * a, -2 * cw, 1 - alphaQ * a, 1 + alphaQ / a, -2 * cw, 1 - alphaQ / a)
            "notch" -> doubleArrayOf(1.0, -2 * cw, 1.0, 1 + alphaQ, -2 * cw, 1 - alphaQ)
            "allpass" -> doubleArrayOf(1 - alphaQ, -2 * cw, 1 + alphaQ, 1 + alphaQ, -2 * cw, 1 - alphaQ)
            "lowshelf" -> doubleArrayOf(
                a * ((a + 1) - (a - 1) * cw + sa), 2 * a * ((a - 1) - (a + 1) * cw), a * ((a + 1) - (a - 1) * cw - sa),
                (a + 1) + (a - 1) * cw + sa, -2 * ((a - 1) + (a + 1) * cw), (a + 1) + (a - 1) * cw - sa)
            "highshelf" -> doubleArrayOf(
                a * ((a + 1) + (a - 1) * cw + sa), -2 * a * ((a - 1) + (a + 1) * cw), a * ((a + 1) + (a - 1) * cw - sa),
                (a + 1) - (a - 1) * cw + sa, 2 * ((a - 1) - (a + 1) * cw), (a + 1) - (a - 1) * cw - sa)
            else -> return 0.0
        }
        val w = 2.0 * PI * hz / FS
        val c1 = cos(w); val s1 = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
        val nr = c[0] + c[1] * c1 + c[2] * c2; val ni = -(c[1] * s1 + c[2] * s2)
        val dr = c[3] + c[4] * c1 + c[5] * c2; val di = -(c[4] * s1 + c[5] * s2)
        return 10.0 * log10((nr * nr + ni * ni + 1e-24) / (dr * dr + di * di + 1e-24))
    }

    /** Graphic EQ gain at [hz] (smooth between the bands, flat beyond the ends) plus the parametric bands. */
    fun responseDb(hz: Double, eq: FloatArray, param: List<ParamBand>): Double {
        var db = graphicDb(hz, eq)
        for (b in param) db += biquadDb(b.type, b.freq, b.gain, b.q, hz)
        return db
    }

    private fun graphicDb(hz: Double, eq: FloatArray): Double {
        val f = AudioEngine.BANDS_HZ
        val n = minOf(f.size, eq.size)
        if (n == 0) return 0.0
        if (hz <= f[0]) return eq[0].toDouble()
        if (hz >= f[n - 1]) return eq[n - 1].toDouble()
        var i = 0
        while (hz > f[i + 1]) i++
        // Cosine easing on the log axis: the curve passes through every band gain with no kinks.
        val t = ln(hz / f[i]) / ln(f[i + 1].toDouble() / f[i])
        val s = (1 - cos(PI * t)) / 2
        return eq[i] + (eq[i + 1] - eq[i]) * s
    }
}
