/*
 * Turns Makeup settings into six parametric bands, sums their biquad responses at a frequency, and
 * derives a weighted level offset. filters feeds filtersDb, which both autoLevelDb and responseDb
 * use. responseDb takes autoLevelDb as a default argument, so a caller may pass a precomputed
 * value instead of repeating the 64-point sweep on each call. The label functions format the same
 * preset picks as Hz or kHz text.
 */
package com.evdelix.audiopro

/**
 * Builds the six make-up bands from a [Makeup] and predicts their response. The frequency tables below are
 * the presets each control's index picks from.
 */
object MakeupEq {

    val LOW_HZ = floatArrayOf(30f, 60f, 100f)
    val MID_HZ = floatArrayOf(360f, 700f, 1600f)
    val PRES_HZ = floatArrayOf(3200f, 4800f)
    val AIR_HZ = floatArrayOf(10000f, 12000f, 16000f)

    /** Preset at index [i], clamped into the table. */
    private fun pick(a: FloatArray, i: Int) = a[i.coerceIn(0, a.size - 1)]

    /**
     * The low shelf drives two linked bells: one at 1.2× its frequency with 18% of its gain, and a
     * cut of la dB at 3× its frequency. For example, lb 5 at 60 Hz adds +0.9 dB at 72 Hz and
     * places the cut at 180 Hz.
     */
    fun filters(m: Makeup): List<ParamBand> {
        val lowF = pick(LOW_HZ, m.lbF)
        val airF = pick(AIR_HZ, m.aiF)
        // only the 12 kHz air preset is a shelf; the others are bells
        val airShelf = airF == 12000f
        val lb = m.lb.coerceIn(0f, 10f)
        return listOf(
            ParamBand("lowshelf", lowF, lb, 0.7f),
            ParamBand("peaking", 1.2f * lowF, 0.18f * lb, 1.1f),
            ParamBand("peaking", 3f * lowF, -m.la.coerceIn(0f, 10f), 0.7f),
            ParamBand("peaking", pick(MID_HZ, m.mdF), m.md.coerceIn(-10f, 10f), 0.8f),
            ParamBand("peaking", pick(PRES_HZ, m.prF), m.pr.coerceIn(-10f, 10f), 0.9f),
            ParamBand(if (airShelf) "highshelf" else "peaking", airF, m.ai.coerceIn(-10f, 10f),
                if (airShelf) 0.7f else 0.6f)
        )
    }

    fun filtersDb(list: List<ParamBand>, hz: Double): Double {
        var db = 0.0
        for (b in list) db += EqMath.biquadDb(b.type, b.freq, b.gain, b.q, hz)
        return db
    }

    /** Level offset cancelling the bands' weighted mean power gain over 64 log-spaced points (20 Hz–20 kHz),
     *  clamped to −12…+6 dB; 0 when flat or level matching is off. */
    fun autoLevelDb(m: Makeup): Double {
        if (m.isFlat || !m.auto) return 0.0
        val list = filters(m)
        var num = 0.0
        var den = 0.0
        for (i in 0 until 64) {
            val f = 20.0 * Math.pow(1000.0, i / 63.0)
            // The weight rises from about 0.22 at 20 Hz to about 1.58 at 20 kHz, so low-frequency
            // changes count less toward the level.
            val w = f * f / (f * f + 1444.0) * (1.0 + 0.58 * f * f / (f * f + 2829124.0))
            num += Math.pow(10.0, filtersDb(list, f) / 10.0) * w
            den += w
        }
        // The clamp is asymmetric: a net boost can be offset by up to 12 dB, a net cut by at most
        // 6 dB.
        return (-10.0 * Math.log10(num / den)).coerceIn(-12.0, 6.0)
    }

    /**
     * A flat setting returns 0 even if a nonzero auto is passed.
     */
    fun responseDb(m: Makeup, hz: Double, auto: Double = autoLevelDb(m)): Double =
        if (m.isFlat) 0.0 else filtersDb(filters(m), hz) + auto

    fun lowLabel(m: Makeup) = hz(pick(LOW_HZ, m.lbF))

    fun attenLabel(m: Makeup) = hz(pick(LOW_HZ, m.lbF) * 3f)

    fun midLabel(m: Makeup) = hz(pick(MID_HZ, m.mdF))

    fun presLabel(m: Makeup) = hz(pick(PRES_HZ, m.prF))

    fun airLabel(m: Makeup) = hz(pick(AIR_HZ, m.aiF))

    private fun hz(f: Float): String =
        if (f >= 1000f) {
            val k = f / 1000f
            // For example, 1600 gives "1.6 kHz" and 12000 gives "12 kHz".
            if (f % 1000f == 0f) "${k.toInt()} kHz" else "$k kHz"
        } else "${f.toInt()} Hz"
}
