/*
 * Runs an automatic loudness leveler on the main looper. A 100 ms decision tick turns the probe's
 * RMS and peak readings into a loudness estimate and steps the Leveler core. A 25 ms smoother
 * glides the gain sent to AudioEngine toward the core's gain. Around that, the tick learns how far
 * the reading follows the phone's music volume, absorbs loudness jumps left by volume changes as a
 * fading offset, detects whether the reading is taken before or after the applied gain, and pushes
 * the target using the content's peak-to-loudness ratio. All state lives in this singleton, and
 * learned answers are persisted through Settings.
 */
package com.evdelix.audiopro

import android.content.Context
import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

object AutoNormalize {
    private const val BUCKET_MIN_PEAK = -55.0 // quieter readings are not counted
    /**
     * Added to the probe's RMS average to form the raw reading, both in step and in debugText.
     */
    const val LUFS_OFFSET = 3.0
    /**
     * Time constant in seconds of the smoother's glide; at the 25 ms period each run covers 1 -
     * exp(-0.25) ≈ 22% of the remaining gap.
     */
    private const val SMOOTH_TAU = 0.1
    private const val SMOOTH_MS = 25L
    /**
     * For this long after a phone-volume change, readings do not reach the core.
     */
    private const val HOLD_MS = 1500L
    /**
     * Time constant in seconds of the offset fade; a 0.1 s tick multiplies the offset by
     * exp(-0.1/60) ≈ 0.9983.
     */
    private const val OFFSET_FADE = 60.0
    /**
     * Number of post-hold readings that are averaged before a volume change's leftover is
     * absorbed.
     */
    private const val ABSORB_TICKS = 4
    private const val DETECT_TICKS = 6
    private const val DETECT_MIN_JUMP = 4.0
    /**
     * The boost cap is 3 dB plus this times density, e.g. 4.5 dB at 50%.
     */
    private const val DENSITY_BOOST_EXTRA = 3.0
    private const val DENSITY_MAX = 5.5
    private const val PLR_TAU = 6.0
    /**
     * Peak window of 120 ticks, about 12 s at the 100 ms tick.
     */
    private const val PEAK_TICKS = 120
    private val core = Leveler(1.5)
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var lastTick = 0L
    private var lastSmooth = 0L
    private var applied = 0.0
    /**
     * The first 3 ticks after start or reset are skipped.
     */
    private var warmup = 3
    private val peaks = ArrayDeque<Double>()
    private var plr = 0.0
    private var plrFirst = true
    private var push = 0.0
    /**
     * Starts at -1 so the first learnDynamics call always clears the peak window.
     */
    private var densEpoch = -1
    private var userKey: String? = null
    private var userTarget = 0.0

    val gainDb: Double get() = core.gainDb
    val phase: LevelerPhase get() = core.phase
    val lufs: Double get() = core.lufs
    val hasMeasured: Boolean get() = core.init
    val isRunning: Boolean get() = running

    private val smoother = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // Clamping keeps one late or early post from moving the glide too far or too little.
            val dt = ((now - lastSmooth) / 1000.0).coerceIn(0.005, 0.5)
            lastSmooth = now
            val want = core.gainDb
            if (abs(want - applied) > 0.01) {
                val a = 10.0.pow(applied / 20.0)
                val w = 10.0.pow(want / 20.0)
                // Interpolates in linear amplitude, not dB. Example: applied 0 dB, want 6 dB (w ≈
                // 1.995), dt 0.025 gives 1 + 0.995·0.221 = 1.22, which is about 1.73 dB.
                applied = 20.0 * log10(a + (w - a) * (1.0 - exp(-dt / SMOOTH_TAU)))
                // Snapping once within 0.01 dB stops further setLevelerGain calls while the gain
                // holds steady.
                if (abs(want - applied) <= 0.01) applied = want
                AudioEngine.setLevelerGain(applied.toFloat())
            }
            // Reposts only while running; stop also removes any pending post.
            if (running) handler.postDelayed(this, SMOOTH_MS)
        }
    }

    /**
     * Returns true when already running or newly started. Returns false when the leveler is off in
     * Settings, the engine is stopped or the probe can't be acquired. The context is stored before
     * those checks, so volume and route queries work either way.
     */
    fun start(context: Context): Boolean {
        appContext = context.applicationContext
        if (running) return true
        if (!Settings.levOn) return false
        if (!AudioEngine.isRunning) return false
        // Paired with the release in stop; this point is only reached when not already running.
        if (!Probe.acquire("leveler")) return false
        reset()
        running = true
        lastTick = SystemClock.elapsedRealtime()
        lastSmooth = lastTick
        handler.postDelayed(tick, 100L)
        handler.postDelayed(smoother, SMOOTH_MS)
        return true
    }

    /**
     * Removes both runnables before releasing the probe so no tick reads it afterwards, then sends
     * a 0 dB gain.
     */
    fun stop() {
        if (!running) return
        handler.removeCallbacks(tick)
        handler.removeCallbacks(smoother)
        Probe.release("leveler")
        running = false
        reset()
        AudioEngine.setLevelerGain(0f)
    }

    /**
     * Returns the per-session state to its start values. routeNow, flippedRoutes,
     * provisionalScaled and the slope learner's fields are not touched here.
     */
    private fun reset() {
        core.fresh()
        applied = 0.0
        warmup = 3
        peaks.clear()
        plrFirst = true
        push = 0.0
        densEpoch = -1
        userKey = null
        before.clear()
        after.clear()
        detectWait = -1
        holdUntil = 0L
        absorbPending = false
        postLoud.clear()
        recentLoud.clear()
        volOffset = 0.0
        holdPrevVol = Double.NaN
        silentTicks = 0
    }

    /**
     * Lighter than reset: it restarts the core's measurement only if one exists and drops the
     * offset, any pending absorb and the pinned timer. Density and detection state are kept.
     */
    private fun remeasure() {
        if (core.init) core.reset(LevelerWhy.TRACK)
        volOffset = 0.0
        absorbPending = false
        pinnedSec = 0.0
        recentLoud.clear()
    }

    /** 100 ms decision tick. Everything chase-y runs here; the smoother only glides. */
    private val tick = object : Runnable {
        override fun run() {
            step()
            handler.postDelayed(this, 100L)
        }
    }

    private fun step() {
        val now = SystemClock.elapsedRealtime()
        // Bounded so a stalled looper can't feed the core a huge time step.
        val dt = ((now - lastTick) / 1000.0).coerceIn(0.02, 1.5)
        lastTick = now
        if (!AudioEngine.isRunning) return
        if (warmup > 0) { warmup--; return }
        if (Settings.volumePct <= 0) return

        // Fresh start or a route change: drop what was learned for the old route and
        // re-measure.
        val route = currentRoute()
        // routeNow starts empty, so the first tick after process start always counts as a route
        // change.
        if (route != routeNow) {
            routeNow = route
            Settings.levelerRoute = route
            provisionalScaled = false
            remeasure()
            // NaN makes the next volumeStep treat its reading as a fresh baseline.
            lastSysVol = Double.NaN
            volChangeFrom = Double.NaN
            volWait = -1
            recent.clear()
        }

        // A phone-volume change: hold the measurement for a moment and remember the
        // loudness before it, so the leftover change can be absorbed afterwards.
        val sysVol = systemVolumeDb()
        // NaN right after a reset, so the first tick never reports a change.
        val volChanged = !holdPrevVol.isNaN() && abs(sysVol - holdPrevVol) >= 0.1
        holdPrevVol = sysVol
        if (volChanged) {
            holdUntil = now + HOLD_MS
            if (!absorbPending) {
                // Only one absorb is in flight at a time. preLoud averages up to the last 6
                // readings; with none, no absorb is armed.
                preLoud = if (recentLoud.isNotEmpty()) recentLoud.average() else Double.NaN
                absorbPending = !preLoud.isNaN()
                postLoud.clear()
            }
        }
        val density = Settings.density / 100.0
        val target = Settings.normTarget.toDouble()
        val boostCap = 3.0 + DENSITY_BOOST_EXTRA * density
        val range = Settings.levRange.toDouble()
        val speed = Settings.levSpeed

        val rmsAvgDb = Probe.rmsAvgDb
        // Treated as silence: no reading is used, and a mean square of 0 goes to the core.
        if (rmsAvgDb <= -95.0) {
            // Silence: keep the density goal and the leveler core stepping without a
            // measurement.
            silentTicks++
            if (silentTicks >= 10) {
                // About a second of silence: drop the volume offset and any pending absorb.
                volOffset = 0.0
                absorbPending = false
            }
            decideDensity(density, target, boostCap)
            core.step(0.0, dt, target + push, boostCap, range, speed)
            return
        }
        silentTicks = 0
        // Let the offset fade out slowly.
        volOffset *= exp(-dt / OFFSET_FADE)

        val raw = Probe.rmsAvgDb + LUFS_OFFSET
        // Runs before the low-volume cutoff, so the slope learner sees every non-silent tick.
        volumeStep(raw, sysVol)
        // At very low phone volume the readings are not used.
        if (sysVol <= -45.0) return
        // When the reading follows the phone volume, take that share (sysVol x slope)
        // back out.
        val volBack = if (volumeAffected(raw, sysVol)) sysVol * volumeSlope() else 0.0
        val measured = raw - volBack // true loudness at full volume
        val measuredPeak = Probe.peakDb - volBack
        // Fed before the hold check, so gain-jump detection keeps collecting during holds.
        detectStep(measured)

        // Right after a volume change, wait before any reading counts.
        if (now < holdUntil) return

        // Whatever loudness change the volume step left over becomes an offset.
        if (absorbPending && measured >= BUCKET_MIN_PEAK) {
            postLoud.add(measured)
            // Until four readings are in, the core is not stepped at all.
            if (postLoud.size < ABSORB_TICKS) return
            val left = postLoud.average() - preLoud
            volOffset = (volOffset + left).coerceIn(-15.0, 15.0)
            Log.i("EvdeLix", "Leveler: absorbed %.1f dB left over from a volume change".format(left))
            absorbPending = false
            postLoud.clear()
            recentLoud.clear()
        }
        val loud = measured - volOffset

        if (measured >= BUCKET_MIN_PEAK) {
            // Adding volOffset back stores the unadjusted reading, the same basis preLoud is taken
            // from.
            recentLoud.addLast(loud + volOffset)
            while (recentLoud.size > DETECT_TICKS) recentLoud.removeFirst()
            learnDynamics(dt, measuredPeak)
        }

        decideDensity(density, target, boostCap)
        val mLufs = loud + 0.691
        // Makes -0.691 + 10·log10(ms) give back loud. Example: loud -23.691 gives mLufs -23 and ms
        // = 10^-2.3 ≈ 0.005.
        val ms = 10.0.pow(mLufs / 10.0)
        val was = core.gainDb
        val g = core.step(ms, dt, target + push, boostCap, range, speed)
        // A gain move of 4 dB or more in one tick opens a pre/post detection window.
        if (abs(g - was) >= DETECT_MIN_JUMP) startDetect(g - was, measured)

        // Stuck at the rail for 30 s -> the phone-volume answer was wrong. Flip it and
        // re-measure; exactly once per route.
        val pinned = g >= boostCap - 0.05 || g <= -17.95
        // Time only builds while the phone volume is below -6 dB; any unpinned tick resets it to
        // zero.
        pinnedSec = if (pinned && sysVol < -6.0) pinnedSec + dt else 0.0
        // flippedRoutes is never cleared, so each route flips at most once while the object lives.
        if (pinnedSec >= 30.0 && routeNow !in flippedRoutes) {
            flippedRoutes.add(routeNow)
            val nowScaled = volumeAffected(raw, sysVol)
            // Inverts the answer currently in effect, a provisional guess included.
            Settings.levelerVolScaled = if (nowScaled) "no" else "yes"
            // Flipping TO scaled needs a slope to apply — default to identity. Never force
            // an existing estimate back to 1.
            if (!nowScaled && Settings.levelerVolSlope < 0f) Settings.levelerVolSlope = 1f
            Settings.save()
            Log.i("EvdeLix", "Leveler: pinned at %.1f dB for 30 s on %s -> volume answer flipped to %s"
                .format(g, routeNow, Settings.levelerVolScaled))
            remeasure()
        }
    }

    // ---- Phone-volume answer: does the reading follow the phone volume? ---------------

    private var routeNow = ""
    private val flippedRoutes = mutableSetOf<String>()
    private var preLoud = Double.NaN   // loudness before a volume change
    private val postLoud = ArrayList<Double>()
    /**
     * The last up to 6 unadjusted readings, used as the loudness before a volume change.
     */
    private val recentLoud = ArrayDeque<Double>()
    private var holdPrevVol = Double.NaN
    private var holdUntil = 0L
    private var absorbPending = false
    private var silentTicks = 0
    /**
     * dB subtracted from the measured loudness, kept within ±15 and fading over time.
     */
    private var volOffset = 0.0
    private var pinnedSec = 0.0
    private var appContext: Context? = null

    // ---- Phone-volume slope learner: measurement dB per phone-volume dB (0.6..1.2) --------
    // Learned from observed phone-volume changes; an estimate above 0.4 means the reading
    // follows the phone volume.

    private var lastSysVol = Double.NaN
    /**
     * Counts consecutive ticks with no volume movement after a ramp.
     */
    private var volStable = 0
    /**
     * -1 when idle, otherwise the number of readings still to collect.
     */
    private var volWait = -1
    private val volAfter = ArrayList<Double>()
    /**
     * NaN when no ramp is in progress, else the volume before the ramp began.
     */
    private var volChangeFrom = Double.NaN
    private var volChangeStart = 0.0
    private var volDelta = 0.0
    private var volBase = 0.0 // app dB at the last moment before a volume move

    private fun volumeSlope(): Double =
        if (Settings.levelerVolSlope >= 0f) Settings.levelerVolSlope.toDouble().coerceIn(0.6, 1.2) else 1.0

    /**
     * Whether the reading is taken after the phone volume: as set, or else guessed from
     * which view puts the reading closer to a typical -16 level.
     */
    private fun volumeAffected(raw: Double, sysVol: Double): Boolean {
        val forced = Settings.levelerVolScaled
        // Settings "yes" or "no" overrides; any other value falls through to the guess.
        if (forced == "yes") return true
        if (forced == "no") return false
        if (!provisionalScaled && sysVol < -6.0 && routeNow != "bluetooth") {
            // No guess on Bluetooth.
            val baseline = -16.0
            val unscaled = abs(raw - baseline)
            val scaled = abs(raw - sysVol - baseline)
            // Example: raw -30, sysVol -20 gives unscaled 14 and scaled |-30+20+16| = 6; since 6+4
            // < 14 and raw < -24, the guess becomes true.
            if (raw < -24.0 && scaled + 4.0 < unscaled) provisionalScaled = true
        }
        return provisionalScaled
    }

    /**
     * Only ever set to true in volumeAffected, and cleared on a route change.
     */
    private var provisionalScaled = false

    /**
     * One observed phone-volume ramp: grow the slope estimate by where the measurement
     * moved, and flip "volume-affected" once the slope is trusted enough to correct with.
     */
    private fun volumeStep(raw: Double, sysVol: Double) {
        val prevSysVol = lastSysVol
        lastSysVol = sysVol
        // After lastSysVol is cleared, the first call only seeds the baseline.
        if (prevSysVol.isNaN()) { recent.addLast(raw); return }
        val changing = abs(sysVol - prevSysVol) >= 0.1
        if (changing) {
            if (volChangeFrom.isNaN()) {
                volChangeFrom = prevSysVol
                // Baseline is taken from readings gathered before the ramp, not the current one.
                volBase = if (recent.isEmpty()) raw else recent.average()
            }
            volStable = 0
            volAfter.clear()
            // Further movement cancels any measurement window still open.
            volWait = -1
            return
        }
        if (!volChangeFrom.isNaN()) {
            // 500 ms of confirmed stillness before the judgement begins, then measure over
            // the next 8 ticks.
            volStable++
            if (volStable < 5) return
            volDelta = sysVol - volChangeFrom
            volChangeStart = volChangeFrom
            volChangeFrom = Double.NaN
            // Ramps under 3 dB, or ending or starting at -45 dB or lower, are dropped;
            // volChangeFrom is already cleared.
            if (abs(volDelta) >= 3.0 && sysVol > -45.0 && volChangeStart > -45.0) {
                volAfter.clear()
                volWait = 8
            }
        }
        if (volWait > 0) {
            volAfter.add(raw); volWait--
            if (volWait > 0) return
            volWait = -1
            // Example: volBase -20, readings averaging -28, volDelta -10 give r 0.8; with old 0.6
            // the estimate becomes 0.7, so "yes".
            val dMeasured = volAfter.average() - volBase
            val r = dMeasured / volDelta
            // Grow via EMA from the previous estimate; the very first observation commits
            // whole.
            val clamped = r.coerceIn(0.0, 1.2)
            val old = Settings.levelerVolSlope.toDouble()
            val est = if (old >= 0.0) 0.5 * old + 0.5 * clamped else clamped
            Settings.levelerVolSlope = est.toFloat()
            // Above 0.4 the reading counts as following the phone volume.
            val answer = if (est > 0.4) "yes" else "no"
            Log.i("EvdeLix", "Leveler: phone volume changed %.1f dB, measurement moved %.1f dB (%.2f), estimate %.2f -> after volume: %s"
                .format(volDelta, dMeasured, r, est, answer))
            val prior = Settings.levelerVolScaled
            // The answer in effect before this one, counting a provisional guess.
            val current = if (prior == "unknown") { if (provisionalScaled) "yes" else "no" } else prior
            Settings.levelerVolScaled = answer
            Settings.save()
            if (answer != current) remeasure() // the question flipped -> the old measurements lie
            volAfter.clear(); recent.clear()
            return
        }
        recent.addLast(raw)
        // recent only grows while no ramp is pending and no window is open.
        while (recent.size > 6) recent.removeFirst()
    }

    private val recent = ArrayDeque<Double>()

    /** The phone's music-stream volume in dB. */
    private fun systemVolumeDb(): Double {
        // Without a context the volume reads as 0 dB, i.e. full volume.
        val am = appContext?.getSystemService(AudioManager::class.java) ?: return 0.0
        return try {
            val idx = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (idx <= 0) return -96.0
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val db = try { am.getStreamVolumeDb(AudioManager.STREAM_MUSIC, idx, deviceType(am)) } catch (_: Throwable) { Float.NaN }
            if (db.isFinite()) db.toDouble().coerceIn(-96.0, 0.0)
            else -50.0 * (1.0 - idx.toDouble() / max) // rough fallback: linear stand-in
        } catch (_: Throwable) { 0.0 }
    }

    /** The output route as the leveler names it: speaker / bluetooth / wired. */
    private fun currentRoute(): String {
        val am = appContext?.getSystemService(AudioManager::class.java) ?: return "speaker"
        return try {
            when (deviceType(am)) {
                TYPE_BLUETOOTH_A2DP, TYPE_BLE_HEADSET, TYPE_BLE_SPEAKER -> "bluetooth"
                TYPE_WIRED_HEADPHONES, TYPE_WIRED_HEADSET, TYPE_USB_HEADSET -> "wired"
                else -> "speaker"
            }
        } catch (_: Throwable) { "speaker" }
    }

    private fun deviceType(am: AudioManager): Int {
        // Takes the first device type found in the fixed priority order, falling back to the
        // built-in speaker.
        val types = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        val order = intArrayOf(TYPE_BLUETOOTH_A2DP, TYPE_BLE_HEADSET, TYPE_BLE_SPEAKER,
            TYPE_USB_HEADSET, TYPE_WIRED_HEADPHONES, TYPE_WIRED_HEADSET)
        return order.firstOrNull { it in types } ?: TYPE_BUILTIN_SPEAKER
    }

    // ---- Gain-jump detection: does the reading move with the applied gain (post) or
    // not (pre)? ----

    private var detectWait = -1
    private var detectJump = 0.0
    private var detectBase = 0.0
    private val after = ArrayList<Double>()
    private val before = ArrayDeque<Double>()
    private fun detectStep(measured: Double) {
        // While idle, keeps the last 6 readings as the pre-jump baseline.
        if (detectWait < 0) { before.addLast(measured); while (before.size > 6) before.removeFirst(); return }
        after.add(measured)
        if (--detectWait > 0) return
        detectWait = -1
        // The first two readings after the jump are skipped and the remaining six averaged.
        // Example: a 6 dB jump with a 4 dB move gives ratio 0.67, so "post".
        val delta = after.drop(2).average() - detectBase
        val ratio = delta / detectJump
        val tap = if (ratio > 0.5) "post" else "pre"
        Log.i("EvdeLix", "Leveler: gain change %.1f dB, measurement moved %.1f dB -> measures %s".format(detectJump, delta, tap))
        if (Settings.levelerTap != tap) { Settings.levelerTap = tap; Settings.save() }
        after.clear()
    }
    private fun startDetect(jump: Double, measured: Double) {
        // Needs three baseline readings. A new jump during a window restarts it with a fresh
        // baseline.
        if (abs(jump) < DETECT_MIN_JUMP || before.size < 3) return
        detectJump = jump; detectBase = before.average(); after.clear(); detectWait = 8
    }

    /** Peak-to-loudness ratio of the current content, smoothed. */
    private fun learnDynamics(dt: Double, srcPeakDb: Double) {
        // A new leveler epoch starts a fresh peak window.
        if (densEpoch != core.epoch) { densEpoch = core.epoch; peaks.clear() }
        peaks.addLast(srcPeakDb)
        while (peaks.size > PEAK_TICKS) peaks.removeFirst()
        // Peak of up to the last 120 readings.
        val peak = peaks.maxOrNull() ?: srcPeakDb
        val measuring = core.phase == LevelerPhase.MEASURE
        val lufsNow = if (measuring && core.accT > 0.0) {
            // While re-measuring, use the running measurement once it holds data.
            core.mLufs
        } else core.lufs
        val plsNow = peak - lufsNow
        if (plsNow.isFinite() && (core.init || core.accT > 0.0)) {
            // Smoothed only outside measurement; each 0.1 s tick moves about 1.65% of the gap. On
            // the first value, or during measurement, it snaps.
            if (!plrFirst && !measuring) plr += (plsNow - plr) * (1.0 - exp(-dt / PLR_TAU))
            else { plr = plsNow; plrFirst = false }
        }
    }

    /**
     * Density goal: grows with the content's peak-to-loudness ratio, capped so the
     * expected peak stays under the limiter ceiling (or -1.5 dB without the limiter).
     */
    private fun densityGoal(density: Double, target: Double): Double {
        if (density <= 0.0 || plrFirst) return 0.0
        // Example: plr 12 gives dyn (12-9)/5.5 ≈ 0.545, so at density 1 want ≈ 3.0 dB.
        val dyn = ((plr - 9.0) / 5.5).coerceIn(0.0, 1.0)
        val want = DENSITY_MAX * density * dyn
        val lim = Settings.lim
        val readsCeiling = if (lim.enabled) lim.ceiling + 6.0 * density else -1.5
        val readsPeak = target + plr // expected peak at the target loudness
        // Example: no limiter, target -14, plr 12 puts the expected peak at -2. The -1.5 ceiling
        // then leaves 0.5 dB, so the goal is 0.5.
        val goal = min(want, readsCeiling - readsPeak).coerceIn(0.0, want)
        return if (goal.isFinite()) goal else 0.0
    }

    /**
     * The density goal applied as a push on the target. Once measured, the push only
     * moves when the target or density settings change.
     */
    private fun decideDensity(density: Double, target: Double, boostCap: Double) {
        val dGoal = densityGoal(density, target)
        val key = "$target|$density"
        // Once measured, the push changes only when target or density change, and the core is
        // retargeted by the difference.
        if (core.phase != LevelerPhase.MEASURE && core.init) {
            if (userKey == null || userKey == key) {
                // Same settings: keep the current push.
            } else {
                // Example: old target -16 with push 1 gives -15. A new target of -14 with goal 2
                // retargets by 2 - 14 + 15 = 3 dB.
                val before = userTarget + push
                push = dGoal
                core.retarget(push + target - before, boostCap)
            }
        } else {
            // During measurement or before the first measurement, the push follows the goal every
            // tick.
            push = dGoal
        }
        userKey = key
        userTarget = target
    }

    /**
     * Reads live probe and volume values, so it reflects the current state even when the leveler
     * is not running.
     */
    fun debugText(): String {
        val raw = Probe.rmsAvgDb + LUFS_OFFSET
        val sys = systemVolumeDb()
        val p = if (Settings.levelerVolScaled == "unknown" && provisionalScaled) " (guess)" else ""
        val route = routeNow.ifEmpty { "-" }
        return "%s · reads %.1f · phone vol %.1f dB · vol %s %.2f%s · offset %+.1f · %s · gain %+.1f"
            .format(route, raw, sys, Settings.levelerVolScaled, volumeSlope(), p, volOffset, core.phase.name.lowercase(), core.gainDb)
    }
}
