/*
 * Samples the device's mixed output level for any number of named users. The first acquire creates
 * the Visualizer on output session 0 and starts a 50 ms main-looper tick that refreshes the
 * published levels. The last release stops the tick, frees the Visualizer and resets every level
 * to -96 dB.
 */
package com.evdelix.audiopro

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.log10
import kotlin.math.pow

/** App-wide output sensors: an RMS + Peak meter from the Visualizer measurement API
 *  and a rolling RMS average. Only runs while something asks and tears down when the
 *  last user leaves. */
@Suppress("DEPRECATION")
object Probe {

    private var viz: Visualizer? = null
    var rmsDb = -96f; private set
    var peakDb = -96f; private set
    var rmsAvgDb = -96f; private set

    private val powers = ArrayDeque<Double>()
    private val measurement = Visualizer.MeasurementPeakRms()

    /**
     * A set, so repeated acquire calls with one name count once and a single release removes that
     * name.
     */
    private val users = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        @Suppress("DEPRECATION")
        override fun run() {
            val v = viz ?: return
            try {
                v.getMeasurementPeakRms(measurement)
                // The measurement reports millibels, so dividing by 100 gives dB, clamped to
                // -96..0.
                rmsDb = (measurement.mRms / 100f).coerceIn(-96f, 0f)
                peakDb = (measurement.mPeak / 100f).coerceIn(-96f, 0f)
                // rolling average of the last four readings, taken in the power domain
                powers.addLast(10.0.pow(rmsDb / 10.0))
                while (powers.size > 4) powers.removeFirst()
                // Example: readings of -10 and -20 dB give powers 0.1 and 0.01, mean 0.055, so the
                // average is about -12.6 dB, above the plain dB mean of -15.
                rmsAvgDb = (log10(powers.average().coerceAtLeast(1e-10)) * 10.0).toFloat().coerceIn(-96f, 0f)
            } catch (_: Throwable) {}
            // Reposts even after a failed read; only release stops the loop.
            handler.postDelayed(this, 50)
        }
    }

    fun isRunning(): Boolean = viz != null

    fun acquire(who: String): Boolean {
        users.add(who)
        if (viz != null) return true
        return try {
            viz = Visualizer(0).apply {
                captureSize = Visualizer.getCaptureSizeRange()[1]
                measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS
                enabled = true
            }
            handler.post(tick)
            true
        } catch (ex: Throwable) {
            Log.w("EvdeLix", "Level measurement unavailable: ${ex.javaClass.simpleName}: ${ex.message}")
            users.remove(who)
            false
        }
    }

    fun release(who: String) {
        users.remove(who)
        if (users.isNotEmpty()) return
        handler.removeCallbacks(tick)
        try { viz?.enabled = false; viz?.release() } catch (_: Throwable) {}
        viz = null
        rmsDb = -96f; peakDb = -96f; rmsAvgDb = -96f
        powers.clear()
    }
}
