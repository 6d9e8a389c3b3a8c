/*
 * Keeps at most one polling loop: start first calls stop, which removes the pending tick and
 * releases the Probe hold only if a callback was set, so acquire and release stay paired.
 */
package com.evdelix.audiopro

import android.os.Handler
import android.os.Looper

/** Live output level: polls Probe's RMS and peak dB every 60 ms and reports them mapped from −60…0 dB to 0…1.
 *  Returns false from start when Probe can't be acquired. */
object Meters {
    fun start(onLevels: (rmsNorm: Float, peakNorm: Float) -> Unit): Boolean {
        stop()
        if (!Probe.acquire("meters")) return false
        callback = onLevels
        handler.post(tick)
        return true
    }

    fun stop() {
        handler.removeCallbacks(tick); callback?.let { Probe.release("meters") }; callback = null
    }

    private var callback: ((Float, Float) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * For example, −30 dB maps to 0.5, and anything below −60 dB reads 0.
     */
    private fun toLevel(db: Float) = ((db + 60f) / 60f).coerceIn(0f, 1f)

    private val tick = object : Runnable {
        override fun run() {
            callback?.invoke(toLevel(Probe.rmsDb), toLevel(Probe.peakDb))
            handler.postDelayed(this, 60)
        }
    }
}
