/*
 * Turns a stream of mean-square frames into a gain in dB through three phases. In MEASURE, step
 * averages the energy of non-silent frames, sets a provisional gain after FIRST seconds and a full
 * one after the speed's measure length. SETTLE then only eases the gain down toward target minus a
 * gated integrated level, built from 400ms blocks kept in a 0.1 LU histogram. LOCKED holds that
 * gain or lets it drift within range. A sustained loud jump, or a long silence outside MEASURE,
 * calls reset, which clears the measurement but keeps the gain; fresh also drops the gain.
 */
package com.evdelix.audiopro

/** Loudness leveler: measures, settles, then locks a gain. Frames under the silence gate never move the gain; a silent
 *  gap of [gapFor] seconds outside MEASURE restarts the measurement. */
class Leveler(private val gapFor: Double = LevelerConfig.GAP_FOR) {
    var phase = LevelerPhase.MEASURE; private set
    var gainDb = 0.0; private set
    var lufs = -70.0; private set     // smoothed short-term level
    var integ: Double? = null; private set   // gated integrated LUFS (null until a block passes the gates)
    var mLufs = -70.0; private set    // accumulating measure level
    var init = false; private set     // a first gain has been stamped
    var why = LevelerWhy.START; private set
    var epoch = 0; private set
    /**
     * snapDb is the gain set when MEASURE ends and is the ceiling during SETTLE; lockDb is the
     * centre LOCKED holds; rawDb keeps the unclamped wanted gain. For example, target −14 and
     * level −20 give rawDb 6 while gainDb clamps to 3.
     */
    private var snapDb = 0.0; private var lockDb = 0.0; private var rawDb = 0.0
    private var t = 0.0; private var acc = 0.0
    var accT = 0.0; private set
    private var quick = false
    /**
     * capDb is set only by a loud jump, and it then lowers the boost ceiling for later stamps.
     */
    private var p = 0.0; private var pj = 0.0; private var jumpT = 0.0; private var gap = 0.0; private var capDb: Double? = null
    /**
     * Frames are summed into blk until BLOCK seconds pass; each block then adds its count and
     * energy to one of BINS bins, 0.1 LU wide, starting at −70 LUFS.
     */
    private var blk = 0.0; private var blkN = 0; private var blkT = 0.0; private val histCount = DoubleArray(BINS); private val histEnergy = DoubleArray(BINS)
    private var isFresh = true   // set by fresh(); cleared once the first gain is stamped

    companion object { const val BINS = 700 }
    private fun clamp(v: Double, lo: Double, hi: Double) = Math.max(lo, Math.min(hi, v))

    /**
     * reset increments epoch, so epoch is zeroed again after the call and a fresh leveler starts
     * at 0.
     */
    fun fresh() { init = false; phase = LevelerPhase.MEASURE; gainDb = 0.0; lufs = -70.0; mLufs = -70.0; why = LevelerWhy.START; snapDb = 0.0; lockDb = 0.0; rawDb = 0.0; p = 0.0; pj = 0.0; isFresh = true; epoch = 0; reset(LevelerWhy.START); epoch = 0 }

    fun reset(w: LevelerWhy) {
        phase = LevelerPhase.MEASURE; t = 0.0; acc = 0.0; accT = 0.0; quick = false
        jumpT = 0.0; gap = 0.0; capDb = null; blk = 0.0; blkN = 0; blkT = 0.0
        histCount.fill(0.0); histEnergy.fill(0.0); integ = null; why = w; epoch += 1
    }

    /** Shifts the gain by [deltaDb] without a phase change: integrated history and phase stay; gain, snap and lock
     *  references move by the same amount and the boost cap by the delta, all clamped to [MAX_CUT, maxBoost].
     *  Does nothing before the first stamp or for a zero or non-finite delta. */
    fun retarget(deltaDb: Double, maxBoost: Double = LevelerConfig.MAX_BOOST) {
        if (!init || !deltaDb.isFinite() || deltaDb == 0.0) return
        // When the gain sits at the boost ceiling with rawDb above it, or at the cut floor with rawDb below it, the shift
        // starts from rawDb so it is not swallowed by the clamp.
        val held = if (gainDb >= maxBoost - 1e-6 && rawDb > gainDb) rawDb - gainDb else if (gainDb <= LevelerConfig.MAX_CUT + 1e-6 && rawDb < gainDb) rawDb - gainDb else 0.0
        val g = clampGain(maxBoost, gainDb + held + deltaDb)
        val moved = g - gainDb
        // Worked example: gain 3 at ceiling 3 with rawDb 6 and delta −4 gives held 3, g 2, moved
        // −1 and rawDb 2.
        rawDb = gainDb + held + deltaDb; gainDb = g
        snapDb = clampGain(maxBoost, snapDb + moved); lockDb = clampGain(maxBoost, lockDb + moved)
        capDb?.let { capDb = clampGain(maxBoost, it + deltaDb) }
    }
    private fun clampGain(cap: Double, v: Double) = Math.max(LevelerConfig.MAX_CUT, Math.min(cap, v))

    private fun integrated(): Double? {
        var n = 0.0; var e = 0.0
        for (i in 0 until BINS) { n += histCount[i]; e += histEnergy[i] }
        if (n == 0.0) return null
        val thr = lufsOf(e / n) - LevelerConfig.REL_GATE                    // relative (−10 LU) gate from the absolute-gated mean
        n = 0.0; e = 0.0
        // For example, a mean of −20 LUFS gives a threshold of −30 and lo 400; the result is the
        // energy mean of bins from lo upward, or null when those bins are empty.
        val lo = Math.max(0, Math.floor((thr + 70) * 10).toInt())
        for (i in lo until BINS) { n += histCount[i]; e += histEnergy[i] }
        return if (n != 0.0) lufsOf(e / n) else null
    }

    /** Feeds one mean-square frame of [dt] seconds and returns the gain in dB. */
    fun step(ms: Double, dt: Double, target: Double, maxBoost: Double, range: Double, speed: Int): Double {
        val sp = LevelerConfig.SPEEDS[speed.coerceIn(0, 2)]; val LISTEN = sp[0]; val WINDOW = sp[1]   // measure and settle lengths (s)
        if (lufsOf(ms) < LevelerConfig.GATE_LUFS) {          // silence gate
            // Silent frames skip smoothing, blocks and t; inside MEASURE a gap only accumulates
            // and never resets.
            gap += dt; if (gap >= gapFor && phase != LevelerPhase.MEASURE) reset(LevelerWhy.GAP); return gainDb
        }
        gap = 0.0
        // The first loud frame after fresh seeds both smoothers with ms; after that, with dt 0.1
        // and TAU 3, each frame moves p about 3.3% toward ms.
        val running = init || accT > 0
        p = if (running) p + (ms - p) * (1 - Math.exp(-dt / LevelerConfig.TAU)) else ms; lufs = lufsOf(p)
        pj = if (running) pj + (ms - pj) * (1 - Math.exp(-dt / LevelerConfig.TAU_JUMP)) else ms; val lj = lufsOf(pj)
        blk += ms; blkN += 1; blkT += dt                      // absolute-gated 400ms block → integrated (ITU BS.1770 gating)
        if (blkT >= LevelerConfig.BLOCK) {
            val e = blk / blkN; val l = lufsOf(e)
            // A block at −23 LUFS lands in bin 470; blocks under −70 are dropped and blocks at or
            // above 0 share the top bin.
            if (l >= -70.0) { val b = minOf(BINS - 1, Math.floor((l + 70) * 10).toInt()); histCount[b] += 1; histEnergy[b] += e }
            blk = 0.0; blkN = 0; blkT = 0.0
        }
        t += dt
        if (phase == LevelerPhase.MEASURE) {
            acc += ms * dt; accT += dt; val m = lufsOf(acc / accT); mLufs = m
            if (!quick && accT >= LevelerConfig.FIRST) {     // quick first measure
                quick = true
                if (isFresh || Math.abs(targetGain(target, maxBoost, m) - gainDb) > LevelerConfig.FIRST_FAR) {   // move at once on a fresh start or when far from the wanted gain
                    gainDb = targetGain(target, maxBoost, m); rawDb = target - m
                }
                init = true; isFresh = false
            }
            if (accT >= LISTEN) {
                gainDb = targetGain(target, maxBoost, m); snapDb = gainDb; rawDb = target - m; init = true; isFresh = false
                // Speed 0 has no settle window, so it goes straight to LOCKED.
                if (WINDOW > 0) phase = LevelerPhase.SETTLE else { phase = LevelerPhase.LOCKED; lockDb = gainDb }
            }
            return gainDb
        }
        // With target −14 and gain 3, a jump-smoothed level above −5 LUFS counts as over. One
        // second of it cuts the gain to target − lj without ever raising it, restarts with LOUDER
        // and keeps the old gain in capDb.
        if (gainDb + lj > target + LevelerConfig.JUMP_OVER) { jumpT += dt; if (jumpT >= LevelerConfig.JUMP_FOR) {
            val prev = gainDb; gainDb = minOf(gainDb, clamp(target - lj, LevelerConfig.MAX_CUT, maxBoost)); rawDb = gainDb
            reset(LevelerWhy.LOUDER); capDb = prev; return gainDb } } else jumpT = 0.0
        val integLufs = integrated(); integ = integLufs; if (integLufs == null) return gainDb   // no integrated level yet
        if (phase == LevelerPhase.SETTLE) {
            // The wanted gain is capped at snapDb, and a drop larger than EASE_DEAD moves at most
            // EASE_DOWN dB/s, e.g. 0.3 dB per 0.1 s frame.
            val desired = clamp(target - integLufs, LevelerConfig.MAX_CUT, snapDb); val err = desired - gainDb
            if (err < -LevelerConfig.EASE_DEAD) { gainDb += maxOf(err, dt * -LevelerConfig.EASE_DOWN); rawDb = gainDb }
            // t counts non-silent time since reset, MEASURE included.
            if (t >= LISTEN + WINDOW) { phase = LevelerPhase.LOCKED; lockDb = gainDb }; return gainDb
        }
        val r = clamp(range, 0.0, 2.0)
        if (r > 0) {
            // The wanted gain stays within lockDb ± r and [MAX_CUT, maxBoost], moving at most
            // DRIFT_RATE dB/s once the error exceeds DRIFT_DEAD.
            val desired = clamp(clamp(target - integLufs, lockDb - r, lockDb + r), LevelerConfig.MAX_CUT, maxBoost); val err = desired - gainDb
            if (Math.abs(err) > LevelerConfig.DRIFT_DEAD) gainDb += clamp(err, dt * -LevelerConfig.DRIFT_RATE, dt * LevelerConfig.DRIFT_RATE)
        } else if (gainDb != lockDb) { val err = lockDb - gainDb; gainDb += clamp(err, dt * -LevelerConfig.DRIFT_RATE, dt * LevelerConfig.DRIFT_RATE) }
        return gainDb
    }

    private fun targetGain(target: Double, boostCap: Double, l: Double): Double {
        val c = capDb; val desired = target - l
        return clamp(desired, LevelerConfig.MAX_CUT, if (c != null) minOf(boostCap, c) else boostCap)
    }
}
