/*
 * Gathers the fixed timings, rates and limits that Leveler.step and retarget read, in seconds, dB
 * or LUFS as each comment notes.
 */
package com.evdelix.audiopro

/** The leveler's constants. */
object LevelerConfig {
    /**
     * Speed 0 measures for 1 s with no settle window and locks at once; speeds 1 and 2 measure for
     * 3 or 6 s and then settle for 15 or 30 s more.
     */
    val SPEEDS = arrayOf(doubleArrayOf(1.0, 0.0), doubleArrayOf(3.0, 15.0), doubleArrayOf(6.0, 30.0))  // {measure, settle window} seconds per speed
    const val TAU = 3.0           // fast-level smoothing τ (s)
    const val BLOCK = 0.4         // K-weighted block size (ITU BS.1770 400ms blocks) → integrated
    const val TAU_JUMP = 1.0      // louder-jump smoothing τ
    const val JUMP_OVER = 12.0    // over-gain threshold (dB above target)
    const val JUMP_FOR = 1.0      // sustained this long before act
    const val MAX_CUT = -18.0     // gain floor (dB)
    const val GATE_LUFS = -55.0   // below = silence
    const val GAP_FOR = 4.0       // silence length (s) that restarts the measurement
    const val GAP_FOR_PHONE = 1.5 // shorter gap length (s)
    const val MAX_BOOST = 3.0     // default boost ceiling (dB)
    const val REL_GATE = 10.0     // relative gate (dB under the absolute-gated mean)
    const val EASE_DOWN = 3.0     // SETTLE down-ease rate (dB/s)
    const val EASE_DEAD = 0.5     // chase dead-band (dB)
    const val DRIFT_DEAD = 0.25   // LOCKED drift dead-band (dB)
    const val DRIFT_RATE = 0.5    // LOCKED drift rate cap (dB/s)
    /**
     * The provisional stamp comes after 0.3 s of non-silent measure time, before any speed's full
     * measure ends.
     */
    const val FIRST = 0.30        // first provisional stamp (s)
    const val FIRST_FAR = 3.0     // the first stamp moves a non-fresh gain only beyond this error (dB)
}
