/*
 * Splits interleaved PCM into ticks of about 100ms. For each tick, the mean of the summed squared
 * K-weighted samples of the first two channels goes to Leveler.step, with settings read that tick.
 * acc and n carry across process calls, so one tick can span chunks.
 */
package com.evdelix.audiopro

import kotlin.math.roundToLong

/**
 * K-weights the first two channels, sums their power into 100ms means, feeds them to a [Leveler] and returns its gain
 * in dB. Mono input is counted on both channels.
 */
class LevelerMeter(private val sampleRate: Double) {
    private val kw = KWeighting(sampleRate)
    private var acc = 0.0
    private var n = 0L
    /**
     * For example, 48000 Hz gives 4800 frames per tick.
     */
    private val tickLen = (sampleRate * 0.1).roundToLong()
    val lev = Leveler()
    private var wasOff = false
    private var warm = 3   // skip the first 3 ticks

    /** Restarts the measurement for a new input, once a gain has been stamped. */
    fun newInput(why: LevelerWhy) { if (lev.init) lev.reset(why) }

    /** Process an interleaved PCM chunk; returns the current gain in dB. */
    fun process(pcm: FloatArray, frames: Int, channels: Int, s: LevelerSettings): Double {
        for (f in 0 until frames) {
            val l = kw.process(0, pcm[f * channels].toDouble())
            val r = kw.process(1, pcm[f * channels + if (channels > 1) 1 else 0].toDouble())
            acc += l * l + r * r
            n += 1
            if (n >= tickLen) {
                tick(acc / n, n / sampleRate, s)
                acc = 0.0; n = 0
            }
        }
        return gainDb
    }

    @Volatile var gainDb = 0.0; private set

    private fun tick(ms: Double, dt: Double, s: LevelerSettings) {
        if (warm > 0) { warm -= 1; return }
        // When off, the meter clears the leveler and reports 0 dB; turning back on restarts it
        // fresh.
        if (!s.on) { if (lev.init || lev.gainDb != 0.0) lev.fresh(); wasOff = true; gainDb = 0.0; return }
        if (wasOff) { lev.fresh(); wasOff = false }              // switching back on starts fresh
        if (s.hissFrozen && lev.init) { gainDb = lev.gainDb; return }   // frozen: hold the stamped gain
        // For example, density 0.5 gives a 4.5 dB boost ceiling.
        val maxBoost = 3.0 + 3.0 * s.density.coerceIn(0.0, 1.0)
        gainDb = lev.step(ms, dt, s.target + s.densityPush, maxBoost, s.range, s.speed)
    }
}
