/*
 * Holds the console skin's decoded bitmaps as shared state for the drawing code, rebuilt when the
 * current theme changes. prepare decodes the art for Themes.current and recolours posts and rails
 * to the case finish, skipping the work when themeId already matches, while release clears
 * everything. requestBackdrop renders the scene on a worker thread with a disk cache and hands it
 * to callbacks queued per size key. A generation counter, bumped by every drop, makes stale
 * renders discard their result.
 */
package com.evdelix.audiopro

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.math.roundToInt

/** The console skin's bitmap store: loads the case art, recolours it to the case finish and renders
 *  the backdrop scene in the background. */
object ConsoleArt {

    var backdrop: Bitmap? = null
        private set
    var knob: Bitmap? = null
        private set
    var emblem: Bitmap? = null
        private set
    var wordmark: Bitmap? = null
        private set
    /**
     * Id of the theme the post and rail art were last built for; null means nothing is built.
     */
    private var themeId: String? = null

    var postL: Bitmap? = null
        private set
    var postR: Bitmap? = null
        private set
    var railTop: Bitmap? = null
        private set
    var railBar: Bitmap? = null
        private set
    var railLip: Bitmap? = null
        private set

    /** Colour ramps per wood finish, applied to the neutral art by brightness. */
    private val WOOD = mapOf(
        // ramp: ({dark r,g,b}, {light r,g,b}, contrast)
        "maple"    to floatArrayOf(204f,170f,124f, 246f,224f,186f, 0.80f),
        "cherry"   to floatArrayOf(112f, 54f, 32f, 186f,112f, 72f, 1.00f),
        "walnut"   to floatArrayOf( 54f, 33f, 21f, 134f, 90f, 56f, 1.15f),
        "mahogany" to floatArrayOf( 70f, 28f, 18f, 148f, 74f, 46f, 1.10f),
        "rosewood" to floatArrayOf( 42f, 16f, 13f, 116f, 50f, 36f, 1.25f),
        "ebony"    to floatArrayOf( 15f, 13f, 12f,  66f, 57f, 51f, 1.35f),
    )
    private val METAL = mapOf(
        // base r,g,b, brightness exponent, gain
        "black"  to floatArrayOf( 74f, 78f, 84f, 1.35f, 0.78f),
        "gold"   to floatArrayOf(236f,206f,154f, 1.00f, 1.04f),
        "copper" to floatArrayOf(226f,142f,100f, 1.00f, 1.04f),
    )

    /**
     * Must run before the posts and rails are read; a theme without a console skin releases all
     * art instead.
     */
    fun prepare(context: Context) {
        val p = Themes.current
        val con = p.console ?: run { release(); return }
        val appCtx = context.applicationContext
        if (themeId == p.id) return   // already built for this theme
        val r = appCtx.resources
        // Knob, emblem and wordmark don't depend on the finish, so they are decoded once and kept
        // across theme changes until release.
        if (knob == null) knob = load(r, R.drawable.gc_knob, 1)
        if (emblem == null) emblem = load(r, R.drawable.gc_emblem, 1)
        if (wordmark == null) wordmark = load(r, R.drawable.gc_wordmark, 1)
        // narrow screens decode the rail art at half size
        val big = r.displayMetrics.widthPixels >= 1200
        // Sample size 2 halves each dimension, so a 1000px-wide screen gets rail art at a quarter
        // of the pixels.
        val post = if (big) 1 else 2
        val wood = con.wood
        postL = recolour(load(r, if (wood) R.drawable.gc_wood_post_l else R.drawable.gc_post_l, 1), con.case)
        postR = recolour(load(r, if (wood) R.drawable.gc_wood_post_r else R.drawable.gc_post_r, 1), con.case)
        railTop = recolour(load(r, if (wood) R.drawable.gc_wood_rail_top else R.drawable.gc_rail_top,
            sample = post), con.case)
        railBar = recolour(load(r, if (wood) R.drawable.gc_wood_rail_bar else R.drawable.gc_rail_bar,
            sample = post), con.case)
        railLip = recolour(load(r, if (wood) R.drawable.gc_wood_rail_lip else R.drawable.gc_rail_lip,
            sample = post), con.case)
        // A backdrop rendered for the old theme no longer fits, so it is dropped before the new id
        // is recorded.
        dropBackdrop()
        themeId = p.id
    }

    fun release() {
        // Skips work when nothing is held, so repeated releases don't bump the generation or clear
        // waiters again.
        if (themeId == null && knob == null && backdrop == null) return
        themeId = null; knob = null; emblem = null; wordmark = null
        postL = null; postR = null; railTop = null; railBar = null; railLip = null
        dropBackdrop()
    }

    /** Forgets the backdrop and invalidates any render still in flight. */
    private fun dropBackdrop() {
        backdrop = null
        backdropKey = null
        // Any worker still running holds the old generation and will find it no longer matches
        // when it posts its result.
        backdropJob++
        waiting.clear()
    }

    private var backdropKey: String? = null
    private val waiting = ArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** Generation counter; a finished render is only kept if no newer request or drop happened. */
    private var backdropJob = 0

    /**
     * onReady runs once a backdrop of the matching size is set, or at once if one already is; zero
     * or negative sizes and themes without a console are ignored.
     */
    fun requestBackdrop(context: Context, w: Int, h: Int, onReady: () -> Unit) {
        val p = Themes.current
        val con = p.console ?: return
        if (w <= 0 || h <= 0) return
        // render at most 540px wide
        val scale = Math.min(1f, 540f / w)
        val bw = Math.max(2, (w * scale).roundToInt())
        // Example: 1080x1920 gives scale 0.5 and a 540x960 render, while a 400x800 view keeps
        // scale 1; the 2px floor stops thin sizes from rounding to zero.
        val bh = Math.max(2, (h * scale).roundToInt())
        val key = p.id + "_" + bw + "x" + bh
        // Same theme and size as the current or pending render: either answer now or join the
        // queue that render will drain.
        if (key == backdropKey) {
            if (backdrop != null) onReady() else waiting.add(onReady)
            return
        }
        dropBackdrop()
        backdropKey = key
        waiting += onReady
        val generation = backdropJob
        val app = context.applicationContext
        Thread({
            // disk cache: the render is heavy. Catch Throwable: a huge scene can OOM the allocator,
            // and a crashed worker would strand every waiter.
            val bmp = try {
                var cached: Bitmap? = null
                // Theme id and size in the name give each combination its own cache entry; a file
                // that fails to decode yields null and is rendered again.
                val path = File(app.cacheDir, "ek_backdrop_v2_" + key + ".jpg")
                if (path.exists()) cached = BitmapFactory.decodeFile(path.path)
                if (cached == null) {
                    val fresh = Scenes.render(app.resources, con, bw, bh)
                    cached = fresh
                    try { path.outputStream().use { fresh.compress(Bitmap.CompressFormat.JPEG, 92, it) } } catch (t: Throwable) {}
                }
                cached
            } catch (t: Throwable) { null }
            // decode soft, then hand the draws a hardware copy if the format allows
            val out = bmp?.let { try { it.copy(Bitmap.Config.HARDWARE, false) ?: it } catch (t: Throwable) { it } }
            // The result is applied on the main looper, where the generation check drops it if a
            // newer request or drop came in meanwhile.
            main.post {
                // Waiters are copied and cleared before any is invoked; after a failed render they
                // are cleared without being called, and the key is forgotten so a later request
                // renders again.
                if (generation == backdropJob) { backdrop = out; if (out == null) backdropKey = null; waiting.toList().also { waiting.clear() }.forEach { if (out != null) it.invoke() } }
            }
        }, "ek-backdrop").apply { priority = Thread.NORM_PRIORITY - 1 }.start()
    }

    /**
     * inMutable lets recolour write pixels in place, and inScaled off keeps the resource's own
     * pixel size apart from sample.
     */
    private fun load(res: Resources, id: Int, sample: Int): Bitmap? =
        try {
            val options = BitmapFactory.Options().apply {
                inScaled = false
                inSampleSize = sample
                inMutable = true
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeResource(res, id, options)
        } catch (t: Throwable) { null }

    /** Maps the neutral art to the case finish by pixel brightness, keeping alpha. Cases without a
     *  wood or metal ramp keep the art unchanged. */
    private fun recolour(src: Bitmap?, case: String): Bitmap? {
        if (src == null) return null
        val wd = WOOD[case]
        val mt = METAL[case]
        if (wd == null && mt == null) return src
        return try {
            val bmp = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
            // lookup by r+g+b (0..765) to the finish's RGB
            val LUT = IntArray(766) { b ->
                val l = b / 3f
                var r: Float; var g: Float; var bl: Float
                // Worked example: an r+g+b of 495 gives l 165 and t 0.5, the ramp midpoint, which
                // for cherry is 149, 83, 52.
                if (wd != null) {
                    // linear ramp pivoting at brightness 165, steepened by the contrast factor
                    val t = ((l - 165f) / 100f * wd[6] + 0.5f).coerceIn(-0.45f, 1.40f)
                    r = wd[0] + (wd[3] - wd[0]) * t
                    g = wd[1] + (wd[4] - wd[1]) * t
                    bl = wd[2] + (wd[5] - wd[2]) * t
                } else {
                    val m = mt!!
                    // Metal scales the base colour by a brightness curve: l 200 gives n 1 and a
                    // shade equal to the gain, so gold maps to 245, 214, 160.
                    val n = (l / 200f).coerceIn(0f, 1.40f)
                    val sh = Math.pow(n.toDouble(), m[3].toDouble()).toFloat() * m[4]
                    r = m[0] * sh; g = m[1] * sh; bl = m[2] * sh
                }
                ((r.roundToInt().coerceIn(0,255) shl 16) or (g.roundToInt().coerceIn(0,255) shl 8) or bl.roundToInt().coerceIn(0,255))
            }
            val w = bmp.width; val h = bmp.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            // Each pixel keeps its alpha and takes the LUT colour for its channel sum, so colours
            // with equal sums map alike.
            for (i in px.indices) {
                val c = px[i]
                px[i] = (c and 0xFF000000.toInt()) or LUT[((c shr 16) and 0xFF) + ((c shr 8) and 0xFF) + (c and 0xFF)]
            }
            bmp.setPixels(px, 0, w, 0, 0, w, h)
            bmp
        } catch (t: Throwable) { src }
    }
}
