/*
 * Runs one Android DynamicsProcessing session and turns the app's settings into its pre-EQ,
 * multiband compressor, post-EQ and limiter stages. start() walks a list of configurations and
 * keeps the first one the platform accepts. That choice fixes the band layouts, compressor band
 * count and limiter ratio that all later pushes read. Callers then use applyEq, applyMakeup and
 * applyDynamics, which go through request() to throttle main-looper writes per stage, or applyAll
 * to write everything at once. Gains are sampled at probe frequencies inside each band, only
 * changed bands are rewritten, and stop() cancels pending pushes and releases the session.
 */
package com.evdelix.audiopro

import android.media.audiofx.DynamicsProcessing
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Owns the app’s single audio processing session using Android’s DynamicsProcessing (API 28+).
 *
 * We try several configurations from richest to most compatible and keep the first that starts.
 *
 * Parameter writes (tone EQ, make-up EQ, dynamics) are coalesced to at most one push per [GAP_MS]
 * each when requested on the main looper, so a drag can be followed live without flooding the
 * audio process.
 */
object AudioEngine {

    /**
     * Null before start(), after stop(), and while start() is still trying configurations; every
     * push method reads it first and returns if it is null.
     */
    private var dp: DynamicsProcessing? = null
    /**
     * Set only when every configuration fails, to the last failure's class name and message, and
     * cleared by a successful start.
     */
    var lastError: String? = null
        private set

    /**
     * Indices into lastPush, queued and runners; pushNow maps each one to its push method.
     */
    private const val EQ = 0
    private const val MAKEUP = 1
    private const val DYNAMICS = 2

    val BANDS_HZ = floatArrayOf(
        20f, 25f, 31.5f, 40f, 50f, 63f, 80f, 100f, 125f, 160f, 200f, 250f, 315f,
        400f, 500f, 630f, 750f, 800f, 1000f, 1250f, 1600f, 2000f, 2500f, 3150f,
        4000f, 5000f, 6300f, 8000f, 10000f, 12500f, 16000f, 20000f)
    private var cutoffs = floatArrayOf()          // per-EQ-band crossover layout (recomputed on rebuild)
    /**
     * For each tone-EQ band, the three probe frequencies at which curves are sampled and averaged.
     * Index 1, the centre, also decides which bands count in loudnessOf.
     */
    private var probes: Array<DoubleArray> = emptyArray()

    /** Selectable Make-up EQ band layout (recomputed on rebuild, like the main EQ). */
    private var postCutoffs = floatArrayOf()
    /**
     * Parallel to postCutoffs; makeupGains samples these the same way targetGains samples probes.
     */
    private var postProbes: Array<DoubleArray> = emptyArray()

    /** Loudness (dB) of the tone-EQ curve last pushed to the session; refreshed on every push. */
    var eqLoudnessDb: Double = 0.0
        private set

    /** Number of *emitted* bands: 1 = single full-range compressor band, 3 = Lo/Mid/Hi multiband. */
    private var mbcCount = 1
    /**
     * Copied from the Setup that started; limiter() uses this for both channels, not the user's
     * limiter ratio.
     */
    private var limiterRatio = 20f
    /**
     * Deferred pushes and listener notifications are posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    val hasMultiband: Boolean get() = mbcCount == 3
    /** True once make-up EQ bands are configured for this session. */
    val hasMakeupEq: Boolean get() = postCutoffs.isNotEmpty()
    val isRunning: Boolean get() = dp != null

    /** Readable description of the session that is running. */
    var engineInfo: String = "Not started yet"
        private set

    // Coalesce writes so dragging a band stays smooth but never floods the audio process.
    // Flush at most once per GAP_MS during a drag, with a trailing push so the final position is always applied.
    private const val GAP_MS = 33L   // ~30 Hz of the frequency-response curve
    private const val PRIORITY = 1000  // session priority, above normal (0)
    private val lastPush = LongArray(3)   // [EQ, MAKEUP, DYNAMICS] each tracked on their own cadence
    /**
     * True while a runner for that stage is posted and has not yet run, so repeated requests
     * within one gap post only one runnable.
     */
    private val queued = BooleanArray(3)
    /**
     * Fixed instances, one per stage, so removeCallbacks can cancel the exact object that was
     * posted.
     */
    private val runners = arrayOf<Runnable>(
        Runnable { runQueued(EQ) },
        Runnable { runQueued(MAKEUP) },
        Runnable { runQueued(DYNAMICS) })

    /** A complete session plan to try. */
    private class Setup(val eqBands: Int, val ratio: Float, val mbcBands: Int, val postBands: Int)

    /** Ordered richest → most compatible. */
    private val ATTEMPTS = listOf(
        Setup(eqBands = 96, ratio = 100f, mbcBands = 3, postBands = 24), // full + limiter + 3-band + makeup EQ
        Setup(eqBands = 96, ratio = 20f, mbcBands = 3, postBands = 24), // limiter capped + 3-band + makeup EQ
        Setup(eqBands = 64, ratio = 20f, mbcBands = 3, postBands = 24), // EQ trimmed + 3-band + makeup EQ
        Setup(eqBands = 32, ratio = 20f, mbcBands = 3, postBands = 16), // heavily trimmed + reduced makeup EQ
        Setup(eqBands = 64, ratio = 20f, mbcBands = 1, postBands = 0),  // single band, makeup dropped
        Setup(eqBands = 32, ratio = 20f, mbcBands = 1, postBands = 0)   // minimum-viable fallback
    )

    /** Multiband crossover choices: low (X1) and high (X2). */
    val MB_X1 = floatArrayOf(100f, 150f, 250f)
    /**
     * Indexed by Settings.mb.x1 and x2 after clamping to 0–2, so an out-of-range setting falls
     * back to the nearest end entry.
     */
    val MB_X2 = floatArrayOf(2500f, 4000f, 6000f)
    /** Each band's attack/release are scaled from the global one (slower lows, faster highs). */
    private val MB_ATTACK  = floatArrayOf(2.0f, 1.0f, 0.75f)
    private val MB_RELEASE = floatArrayOf(1.5f, 1.0f, 0.60f)

    private val listeners = mutableSetOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }
    private fun notifyChanged() {
        // Iterates a snapshot, so a listener can add or remove listeners while it is being called.
        // Listeners run on the main thread after the caller returns.
        main.post { listeners.toList().forEach { it() } }
    }

    /**
     * Build the session, trying configurations until one starts. Returns true on success. Idempotent.
     */
    fun start(): Boolean {
        if (dp != null) return true
        var failure: Throwable? = null
        for (a in ATTEMPTS) {
            var session: DynamicsProcessing? = null
            try {
                val eqBands = a.eqBands
                val ratio = a.ratio
                // Layout, band count and ratio are stored in shared fields before anything is
                // built, because targetGains, makeupGains, compressorBands and limiter read those
                // fields, not the Setup.
                layoutBands(eqBands)
                postCutoffs = floatArrayOf(); postProbes = emptyArray()
                if (a.postBands > 0) layoutPostBands(a.postBands)
                mbcCount = a.mbcBands
                limiterRatio = ratio

                val g = targetGains()
                eqLoudnessDb = loudnessOf(g)
                val eq = DynamicsProcessing.Eq(true, true, eqBands)
                for (i in 0 until eqBands) eq.setBand(i, DynamicsProcessing.EqBand(true, cutoffs[i], g[i]))

                val mbc = DynamicsProcessing.Mbc(true, true, mbcCount)
                compressorBands().forEachIndexed { i, b -> mbc.setBand(i, b) }

                // Argument order: variant, two channels, pre-EQ in use with eqBands bands, MBC in
                // use with mbcCount bands, post-EQ in use only when postBands > 0, postBands
                // bands, limiter in use. The counts must match the Eq and Mbc objects set below.
                val config = DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                    2, true, eqBands, true, mbcCount, /*post*/ a.postBands > 0, a.postBands, true)
                    .setPreEqAllChannelsTo(eq).setMbcAllChannelsTo(mbc)
                    .setLimiterAllChannelsTo(limiter(0))
                if (a.postBands > 0) {
                    val post = DynamicsProcessing.Eq(true, true, a.postBands)
                    val mg = makeupGains()
                    for (i in 0 until a.postBands) {
                        post.setBand(i, DynamicsProcessing.EqBand(true, postCutoffs[i], mg[i]))
                    }
                    config.setPostEqAllChannelsTo(post)
                }

                session = DynamicsProcessing(PRIORITY, 0, config.build())
                // The builder gave both channels the channel-0 limiter. This replaces channel 1's
                // limiter with its own, because balanceDb differs per channel.
                session.setLimiterByChannelIndex(1, limiter(1))
                session.setEnabled(true)
                dp = session
                sentPre = floatArrayOf(); sentPost = floatArrayOf()  // fresh session → first push writes all bands
                lastError = null
                engineInfo = "$eqBands EQ bands, limiter ratio ${ratio.toInt()}:1, compressor bands $mbcCount" +
                    ", Make-up EQ bands ${a.postBands}"
                Log.i("EvdeLix", "Sound engine: $engineInfo")
                notifyChanged()
                return true
            } catch (t: Throwable) { // IllegalArgumentException / IllegalStateException defensively
                failure = t
                try { session?.release() } catch (_: Throwable) {}
                dp = null
            }
        }
        // Reached only when every Setup threw; failure holds the last attempt's exception.
        lastError = "${failure?.javaClass?.simpleName}: ${failure?.message}"
        notifyChanged()
        return false
    }

    /** Push the leveller's broadband gain (dB) into DynamicsProcessing. No-op if the setter
     *  is rejected or the session is down. */
    fun setLevelerGain(db: Float) {
        // Clamped to -18..12 dB, so -25 becomes -18. Written at once on the calling thread,
        // outside the coalescing path.
        try { dp?.setInputGainAllChannelsTo(db.coerceIn(-18f, 12f)) } catch (_: Throwable) {}
    }

    /** Broadband loudness (dB, power-domain mean over the audible 40 Hz–16 kHz band) of a tone-EQ
     *  gain curve. */
    private fun loudnessOf(g: FloatArray): Double {
        var sum = 0.0; var n = 0
        for (i in g.indices) {
            val centre = probes[i][1]
            if (centre < 40.0 || centre > 16000.0) continue            // ignore DC / ultrasonic bands
            // Power mean: bands at 0 and +10 dB give (1 + 10) / 2 = 5.5, and 10·log10(5.5) ≈ 7.4
            // dB, so a boost weighs more than an equal cut. g must be indexed like probes, as
            // targetGains output is.
            sum += 10.0.pow(g[i] / 10.0); n++
        }
        return if (n == 0) 0.0 else 10.0 * log10(sum / n)
    }

    fun stop() {
        // Clearing queued matters: a flag left true after its runner was removed would block every
        // later request for that stage after the next start.
        for (k in runners.indices) { main.removeCallbacks(runners[k]); queued[k] = false }
        try { dp?.release() } catch (_: Throwable) {}
        // Empty caches make the first push after the next start write every band.
        dp = null; sentPre = floatArrayOf(); sentPost = floatArrayOf()
        notifyChanged()
    }

    // --- public triggers ------------------------------------------------------------------------

    /** Re-push the tone-EQ curve (rate-limited). Cheap; safe to hit continuously. */
    fun applyEq() = request(EQ)
    /** Re-push the make-up EQ curve (rate-limited, on its own cadence). */
    fun applyMakeup() = request(MAKEUP)
    /** Re-push the emitted compressor bands and limiters (rate-limited). */
    fun applyDynamics() = request(DYNAMICS)
    /** Re-push everything now (e.g. on preset load). */
    fun applyAll() {
        val now = SystemClock.uptimeMillis()
        // Setting lastPush to now makes requests during the next GAP_MS wait, instead of repeating
        // this full write at once.
        for (k in runners.indices) { main.removeCallbacks(runners[k]); queued[k] = false; lastPush[k] = now }
        pushEq(); pushMakeup(); pushDynamics()
    }

    private fun request(kind: Int) {
        if (dp == null) return
        // Off the main looper, push inline without coalescing.
        if (Looper.myLooper() != Looper.getMainLooper()) { pushNow(kind); return }
        val now = SystemClock.uptimeMillis()
        // Example: last push at 1000 ms and request at 1010 gives wait 23, so one runner is
        // posted. A request at 1040 gives wait -7, which cancels any pending runner and pushes
        // immediately.
        val wait = lastPush[kind] + GAP_MS - now
        if (wait <= 0) {
            main.removeCallbacks(runners[kind]); queued[kind] = false; lastPush[kind] = now; pushNow(kind)
        } else if (!queued[kind]) {
            queued[kind] = true; main.postDelayed(runners[kind], wait)
        }
    }
    /**
     * Records the fire time so the next request measures its gap from this push.
     */
    private fun runQueued(kind: Int) { queued[kind] = false; lastPush[kind] = SystemClock.uptimeMillis(); pushNow(kind) }
    private fun pushNow(kind: Int) = when (kind) { EQ -> pushEq(); MAKEUP -> pushMakeup(); else -> pushDynamics() }

    /** Gains last written to the tone-EQ / make-up EQ bands, so unchanged bands are skipped. */
    private var sentPre = FloatArray(0)
    private var sentPost = FloatArray(0)

    /** Write the main tone-EQ curve, skipping bands whose gain is effectively unchanged. */
    private fun pushEq() {
        val session = dp ?: return
        val g = targetGains()
        eqLoudnessDb = loudnessOf(g)            // refresh the leveler's EQ-loudness offset
        // A size change allocates NaN entries. abs(g - NaN) is NaN and NaN < 0.005f is false, so
        // the first push writes every band.
        if (sentPre.size != g.size) { sentPre = FloatArray(g.size) { Float.NaN } }
        for (i in g.indices) {
            // 0.005 dB is inaudible.
            if (abs(g[i] - sentPre[i]) < 0.005f) continue
            try {
                session.setPreEqBandAllChannelsTo(i, DynamicsProcessing.EqBand(true, cutoffs[i], g[i]))
                // Recorded only after a successful write, so a band whose setter threw is retried
                // on the next push.
                sentPre[i] = g[i]
            } catch (_: Throwable) {}
        }
    }

    /** Write the make-up EQ curve (post-EQ), skipping unchanged bands. */
    private fun pushMakeup() {
        val session = dp ?: return
        // Sessions started without post bands have no post-EQ stage to write.
        if (postCutoffs.isEmpty()) return
        val g = makeupGains()
        if (sentPost.size != g.size) { sentPost = FloatArray(g.size) { Float.NaN } }
        for (i in g.indices) {
            if (abs(g[i] - sentPost[i]) < 0.005f) continue
            try {
                session.setPostEqBandAllChannelsTo(i, DynamicsProcessing.EqBand(true, postCutoffs[i], g[i]))
                sentPost[i] = g[i]
            } catch (_: Throwable) {}
        }
    }

    /** Make-up EQ gains per post band: filter response plus its auto level, averaged over the band's probes. */
    private fun makeupGains(): FloatArray {
        val m = Settings.makeup
        // Flat settings give all-zero gains without evaluating any filters.
        if (m.isFlat) return FloatArray(postCutoffs.size)
        val filters = MakeupEq.filters(m)
        val auto = MakeupEq.autoLevelDb(m)
        return FloatArray(postCutoffs.size) { i ->
            val p = postProbes[i]
            var sum = 0.0
            for (f in p) sum += MakeupEq.filtersDb(filters, f) + auto
            (sum / p.size).toFloat().coerceIn(-30f, 20f)
        }
    }

    /** Push the emitted compressor bands and both channel limiters. */
    private fun pushDynamics() {
        val session = dp ?: return
        try {
            // The number of bands emitted matches mbcCount, because compressorBands branches on
            // it. If one write throws, the rest of the bands and both limiters wait for the next
            // push.
            compressorBands().forEachIndexed { i, b -> session.setMbcBandAllChannelsTo(i, b) }
            session.setLimiterByChannelIndex(0, limiter(0))
            session.setLimiterByChannelIndex(1, limiter(1))
        } catch (_: Throwable) {}
    }

    // --- crossover layouts (proportional spread over 20 Hz–20 kHz) ---------------------------------
    private fun layoutBands(count: Int) {
        // r is the frequency ratio per band, so r^count = 1000 spans 20 Hz to 20 kHz. Example
        // count = 3: r = 10, cutoffs 200, 2000, then 22000 for the top band. Band 1 (200–2000)
        // probes ≈ 296, 632 and 1352 Hz. Band 0's lower edge is taken as 16 Hz.
        val r = 1000.0.pow(1.0 / count)
        cutoffs = FloatArray(count) { i -> if (i == count - 1) 22000f else (20.0 * r.pow(i + 1)).toFloat() }
        probes = Array(count) { i -> val lo = if (i == 0) 16.0 else 20.0 * r.pow(i); val hi = if (i == count - 1) 20000.0 else 20.0 * r.pow(i + 1)
            // three probe points per band: low, centre (geometric mean), high.
            doubleArrayOf(lo * (hi / lo).pow(0.17), sqrt(lo * hi), lo * (hi / lo).pow(0.83)) }
    }
    /** Make-up EQ layout (identical scheme, just storing into the post-* arrays). */
    private fun layoutPostBands(count: Int) {
        // Same formula as layoutBands; for 24 bands r = 10^0.125 ≈ 1.334.
        val r = 1000.0.pow(1.0 / count)
        postCutoffs = FloatArray(count) { i -> if (i == count - 1) 22000f else (20.0 * r.pow(i + 1)).toFloat() }
        postProbes = Array(count) { i -> val lo = if (i == 0) 16.0 else 20.0 * r.pow(i); val hi = if (i == count - 1) 20000.0 else 20.0 * r.pow(i + 1)
            doubleArrayOf(lo * (hi / lo).pow(0.17), sqrt(lo * hi), lo * (hi / lo).pow(0.83)) }
    }

    // --- tone-EQ curve (EQ response + EQ gain + listening compensation) ----------------------------
    private fun targetGains(): FloatArray {
        val p = Settings.effectiveParam()
        val lf = Listening.filters(Settings.listeningOn)
        val lcomp = Listening.compensationDb(Settings.listeningOn)  // auto level offset, so curve reads as tonal shape
        val out = FloatArray(cutoffs.size)
        for (i in out.indices) {
            var sum = 0.0
            for (f in probes[i]) {
                // Each probe sums the EQ response and the EQ gain. Listening filters and their
                // compensation are added only when Listening.filters returns any.
                var s = EqMath.responseDb(f, Settings.eq, p) + Settings.eqGain
                if (lf.isNotEmpty()) { s += lcomp; for (b in lf) s += EqMath.biquadDb(b.type, b.freq, b.gain, b.q, f) }
                sum += s
            }
            // Mean of the probes, clamped to -60..30 dB.
            out[i] = (sum / probes[i].size).toFloat().coerceIn(-60f, 30f)
        }
        return out
    }

    /** Master volume as a dB offset (20·log10 of its percentage); 0 % maps to -96 dB. */
    private fun volumeDb(): Float {
        val v = Settings.volumePct
        // Example: 50 % gives 20·log10(0.5) ≈ -6.02 dB, and 100 % gives 0 dB.
        return if (v <= 0) -96f else (20.0 * log10(v / 100.0)).toFloat()
    }

    /** Pre-limiter headroom trim as a dB offset (20·log10 of its 0–125 % level); summed into every
     *  emitted band’s post-gain. 100 % = 0 dB (unity). */
    private fun preLimDb(): Float {
        val p = Settings.preLimPct.coerceIn(0, 125)
        // Example: 125 % gives ≈ +1.94 dB; larger values are clamped to 125 first.
        return if (p <= 0) -96f else (20.0 * log10(p / 100.0)).toFloat()
    }

    /**
     * Compressor bands. With 3 bands available emits three, crossed at X1/X2 and differing by
     * per-band threshold offset + speed scale (slower lows, faster highs). Otherwise emits one
     * full-range band.
     */
    private fun compressorBands(): List<DynamicsProcessing.MbcBand> {
        val c = Settings.comp
        val on = c.enabled
        // Attack is scaled by 2^(transient/50): transient 50 turns 10 ms into 20 ms, and -50
        // halves it. The result is then clamped to 1–300 ms.
        val at = (c.attack * 2.0.pow(c.transient / 50.0)).coerceIn(0.001, 0.3)
        val re = c.release.toDouble().coerceIn(0.0, 1.0)
        val lim = Settings.lim
        // Fold the limiter's make-up into the compressor bands’ post-gain.
        val limPost = if (lim.enabled) lim.makeup else 0f
        // Example: compressor make-up 3 dB, pre-limiter 100 % and limiter make-up 2 dB give a
        // post-gain of 5 dB for every band.
        val post = (if (on) c.makeup else 0f) + preLimDb() + limPost
        if (mbcCount < 3) {
            // One band with cutoff 22000 Hz covers the whole range. band() converts seconds to ms
            // and floors release at 1 ms. With the compressor off it uses ratio 1, threshold 0 and
            // knee 0, so only post-gain acts.
            return listOf(band(on, c, post, 22000f, c.threshold, at, re))
        }
        val mb = Settings.mb
        if (!mb.on) {
            // Multiband off: three slots with the same compressor settings.
            return listOf(band(on, c, post, 20000f, c.threshold, at, re),
                band(on, c, post, 21000f, c.threshold, at, re),
                band(on, c, post, 22000f, c.threshold, at, re))
        }
        val x1 = MB_X1[mb.x1.coerceIn(0, 2)]
        val x2 = MB_X2[mb.x2.coerceIn(0, 2)]
        // Each offset is clamped to ±6 dB and subtracted: mb.lo = 3 with threshold -20 puts the
        // low band at -23 dB.
        val th = arrayOf(mb.lo, mb.md, mb.hi).map { it.coerceIn(-6f, 6f) }
        val cutoffs = floatArrayOf(x1, x2, 22000f)
        return (0..2).map { i ->
            band(on, c, post, cutoffs[i], c.threshold - th[i],
                (at * MB_ATTACK[i]).coerceIn(0.001, 0.3), (re * MB_RELEASE[i]).coerceIn(0.01, 1.0))
        }
    }

    /** One MbcBand with a per-band cutoff/threshold/attack/release, sharing global ratio/knee/post. */
    private fun band(on: Boolean, c: Comp, post: Float, cutoff: Float, thresh: Float, at: Double, re: Double) =
        DynamicsProcessing.MbcBand(true, cutoff,
            (at * 1000).toFloat(), (re * 1000).toFloat().coerceAtLeast(1f),
            if (on) c.ratio.coerceAtLeast(1f) else 1f,
            if (on) thresh.coerceIn(-100f, 0f) else 0f,
            if (on) c.knee.coerceAtLeast(0f) else 0f,
            -90f, 1f, 0f, post)

    // --- limiter (ceiling as threshold for brickwall; volume and balance per channel) -------
    private fun limiter(channel: Int): DynamicsProcessing.Limiter {
        val lim = Settings.lim
        val ratio = limiterRatio
        // The user ceiling is used only when the limiter is enabled with ratio ≥ 20, and never
        // above -1 dB: ceiling -0.5 becomes -1, while -3 stays -3.
        val thresh = if (lim.enabled && lim.ratio >= 20f) minOf(lim.ceiling, -1f) else -1f
        // Volume and balance ride in the limiter's post-gain, per channel.
        val postGain = (volumeDb() + balanceDb(channel)).coerceAtLeast(-120f)   // dB
        // Arguments: in use, enabled, link group 0, attack in ms (clamped 0.1–50), release in ms
        // (clamped 1–1000), ratio, threshold and post-gain. Post-gain is floored at -120 dB, so 0
        // % volume (-96) plus the -90 balance floor stays at -120.
        return DynamicsProcessing.Limiter(true, true, 0,
            (lim.attack * 1000f).coerceIn(0.1f, 50f), (lim.release * 1000f).coerceIn(1f, 1000f),
            ratio, thresh, postGain)
    }

    /** Left/right level matching as a per-channel dB offset. -1 = full left, +1 = full right; channel
     *  0 = left, 1 = right. Each channel’s implied gain stays within [0,1]. Floored to avoid -inf dB
     *  at full attenuation. */
    private fun balanceDb(channel: Int): Float {
        val b = Settings.balance.coerceIn(-1f, 1f)
        // Example b = 0.5: left g = 0.5 gives ≈ -6.02 dB and right g = 1 gives 0 dB. b = -1 sends
        // the right channel to the -90 dB floor.
        val g = if (channel == 0) { if (b > 0f) 1f - b else 1f } else { if (b < 0f) 1f + b else 1f }
        return if (g <= 1e-4f) -90f else (20.0 * log10(g.toDouble())).toFloat()
    }

}
