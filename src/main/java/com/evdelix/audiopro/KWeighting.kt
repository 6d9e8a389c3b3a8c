/*
 * Applies K-weighting to each sample of up to two channels. A shelving biquad feeds a high-pass
 * biquad, both in transposed direct form II, and each channel keeps its own four delay values so
 * channels never share state. Coefficients are fixed for the sample rate given at construction, so
 * a different rate needs a new instance.
 */
package com.evdelix.audiopro

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.tan

/** K-weighting filter: stage 1 shelving → stage 2 high-pass
 *  (two biquads cascaded per channel), coefficients computed for [fs]. */
class KWeighting(fs: Double) {
    /**
     * Each coefficient array is laid out as [b0, b1, b2, a1, a2], with a0 already divided out of
     * the feedback terms.
     */
    val s1 = shelf(fs)
    val s2 = highPass(fs)
    /**
     * Starts zeroed, and process needs ch to be 0 or 1.
     */
    private val states = Array(2) { DoubleArray(4) } // [z1a,z2a,z1b,z2b] per channel

    fun process(ch: Int, x: Double): Double {
        val s = states[ch]
        val shelf = s1[0] * x + s[0]
        // s[0] must be updated before s[1], because it reads the old s[1]. The same order holds
        // for s[2] and s[3].
        s[0] = s1[1] * x - s1[3] * shelf + s[1]
        s[1] = s1[2] * x - s1[4] * shelf
        val hp = s2[0] * shelf + s[2]
        s[2] = s2[1] * shelf - s2[3] * hp + s[3]
        s[3] = s2[2] * shelf - s2[4] * hp
        return hp
    }

    private companion object {
        fun shelf(fs: Double): DoubleArray {
            val f0 = 1681.974450955533
            val g = 3.999843853973347
            val q = 0.7071752369554196
            // Bilinear-transform prewarp, so the corner lands at f0 for the given fs.
            val k = tan(PI * f0 / fs)
            val vh = 10.0.pow(g / 20.0)
            val vb = vh.pow(0.4996667741545416)
            val a0 = 1.0 + k / q + k * k
            return doubleArrayOf(
                (vh + vb * k / q + k * k) / a0, 2.0 * (k * k - vh) / a0,
                (vh - vb * k / q + k * k) / a0, 2.0 * (k * k - 1.0) / a0,
                (1.0 - k / q + k * k) / a0,
            )
        }

        fun highPass(fs: Double): DoubleArray {
            val f0 = 38.13547087602444
            val q = 0.5003270373238773
            val k = tan(PI * f0 / fs)
            val a0 = 1.0 + k / q + k * k
            return doubleArrayOf(
                1.0, -2.0, 1.0,
                2.0 * (k * k - 1.0) / a0, (1.0 - k / q + k * k) / a0,
            )
        }
    }
}
