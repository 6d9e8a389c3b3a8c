/*
 * Paints a full-size backdrop bitmap for a console skin. The skin's scene id picks the path: a
 * cropped room photo with a vignette, a plain gradient wall with a floor, or a procedural wall.
 * The procedural path runs four stages on one canvas. wall computes a 320×160 pixel array from a
 * colour ramp plus per-scene noise and glow terms. scene scales that array above the horizon and
 * adds sparkle decorations clipped to the wall. It then paints a tinted floor and a faded mirror
 * reflection. render finally darkens the top edge over every path.
 */
package com.evdelix.audiopro

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Painted backdrop engine: procedural scenes (value noise, gradient glows,
 * sparkles, skylines) rendered once into a Bitmap, plus the bundled room photo.
 * Skins only choose a scene id.
 */
object Scenes {

    /**
     * Fixed resolution of the procedural wall, whatever the output size; scene stretches it with
     * bitmap filtering to span the width and the height above the horizon.
     */
    private const val LW = 320
    private const val LH = 160

    /** Vertical colour ramps per scene id; each stop is (v, r, g, b). */
    private val RAMPS = arrayOf(
        floatArrayOf(),
        floatArrayOf(0f, 4f, 6f, 12f, 0.62f, 8f, 12f, 24f, 1f, 18f, 26f, 44f),
        floatArrayOf(0f, 20f, 13f, 9f, 0.57f, 40f, 26f, 17f, 1f, 24f, 15f, 10f),
        floatArrayOf(
            0f, 8f, 14f, 38f, 0.476f, 26f, 44f, 92f, 0.806f, 116f, 112f, 150f, 0.977f, 238f,
            170f, 128f, 1f, 250f, 206f, 150f
        ),
        floatArrayOf(0f, 10f, 3f, 4f, 0.62f, 34f, 8f, 9f, 1f, 86f, 22f, 14f),
        floatArrayOf(0f, 52f, 55f, 60f, 0.57f, 34f, 36f, 40f, 1f, 20f, 21f, 24f),
        floatArrayOf(0f, 2f, 6f, 14f, 0.68f, 5f, 16f, 24f, 1f, 10f, 30f, 30f),
        floatArrayOf(0f, 20f, 120f, 130f, 0.4f, 8f, 70f, 84f, 1f, 2f, 24f, 34f),
        floatArrayOf(0f, 6f, 3f, 14f, 0.68f, 12f, 6f, 26f, 1f, 20f, 10f, 36f),
        floatArrayOf(0f, 14f, 9f, 5f, 0.57f, 30f, 19f, 10f, 1f, 46f, 29f, 14f),
        floatArrayOf(
            0f, 10f, 16f, 34f, 0.6f, 34f, 52f, 88f, 0.94f, 96f, 112f, 150f, 1f, 170f, 150f,
            160f
        )
    )

    /** Backdrop for a skin: the bundled room photo (-1), the plain scene (0),
     *  or a procedural painted scene. */
    fun render(res: Resources, k: ConsoleSkin, w: Int, h: Int): Bitmap {
        // Every path paints into this w×h bitmap, and the caller owns it. The horizon fy is 86% of
        // the height, rounded to a whole pixel: h=1000 gives 860. Any id other than -1 or 0,
        // including negative ones, takes the procedural path.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val fy = (h * 0.86f).roundToInt().toFloat()
        when (k.scene) {
            -1 -> room(res, c, w.toFloat(), h.toFloat())
            0 -> plain(c, w.toFloat(), h.toFloat(), fy)
            else -> scene(c, w.toFloat(), h.toFloat(), k.scene, fy, k.floorTint)
        }
        // Darken the top edge.
        val p = Paint()
        // Fades from about 55% black at y=0 to transparent at 7% of the height, and is drawn over
        // whichever scene was painted.
        p.shader = LinearGradient(
            0f, 0f, 0f, h * 0.07f,
            0x8C000000.toInt(), 0x00000000, Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w.toFloat(), h * 0.07f, p)
        return bmp
    }

    // ---- ROOM: bundled photo + vignette --------------------------------------------

    /** Draw the bundled room photo center-cropped to fill, plus a soft vignette.
     *  Near-black fallback if the asset fails to decode. */
    private fun room(res: Resources, c: Canvas, w: Float, h: Float) {
        // Fills with near-black first, so a failed decode still leaves an opaque backdrop beneath
        // the vignette.
        c.drawColor(0xFF05080C.toInt())
        // inScaled=false stops density scaling, and inSampleSize=2 decodes at half resolution to
        // keep the temporary bitmap small.
        val o = BitmapFactory.Options().apply {
            inScaled = false
            inSampleSize = 2
        }
        // Catching Throwable also covers out-of-memory errors during decode, which then fall
        // through to the plain dark fill.
        val b = try {
            BitmapFactory.decodeResource(res, R.drawable.gc_room, o)
        } catch (_: Throwable) {
            null
        }
        if (b != null) {
            // Uses the larger scale factor so the photo covers the canvas, and the excess is
            // cropped evenly on both sides. For a 1000×500 image on a 1000×1000 canvas, s=2 gives
            // 2000×1000, placed from x=-500.
            val s = max(w / b.width, h / b.height)
            val dw = b.width * s
            val dh = b.height * s
            c.drawBitmap(
                b, null,
                RectF((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            // The decoded bitmap is only needed for this draw, so it is freed right away.
            b.recycle()
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // A unit-radius gradient that the transform below stretches into an ellipse. It goes from
        // about 15% black at the centre to about 55% black at the rim, and CLAMP keeps everything
        // outside the ellipse at the rim darkness.
        p.shader = RadialGradient(
            0f, 0f, 1f,
            0x26000000, 0x8C000000.toInt(), Shader.TileMode.CLAMP
        )
        c.save()
        // Centres the ellipse slightly below mid-height, with radii of 0.70w and 0.55h.
        // save/restore keeps this transform off the later top-edge gradient.
        c.translate(w * 0.5f, h * 0.52f)
        c.scale(w * 0.70f, h * 0.55f)
        c.drawPaint(p)
        c.restore()
    }

    // ---- Noise helpers -------------------------------------------------------------

    private fun hash(x: Int, y: Int, s: Int): Float {
        // Integer lattice hash with wrapping multiplies and xor-shifts. The result depends only on
        // (x, y, s), so every scene is identical across renders. The low 24 bits are divided by
        // 0xFFFFFF, giving a value in [0, 1].
        var n = x * 374761393 + y * 668265263 + s * -2048144777
        n = n xor (n ushr 13)
        n *= 1274126177
        n = n xor (n ushr 16)
        return ((n and 0xFFFFFF).toFloat() / 0xFFFFFF.toFloat())
    }

    /**
     * Value noise: bilinear blend of the four surrounding lattice hashes. The blend weights use
     * the smoothstep curve t²(3−2t), so the gradient is zero at lattice points; t=0.5 gives weight
     * 0.5. Output stays within [0, 1].
     */
    private fun vnoise(x: Float, y: Float, s: Int): Float {
        val fx = floor(x); val fy = floor(y)
        val ix = fx.toInt(); val iy = fy.toInt()
        val tx = x - fx; val ty = y - fy
        val sx = tx * tx * (3f - 2f * tx); val sy = ty * ty * (3f - 2f * ty)
        val a = hash(ix, iy, s); val b = hash(ix + 1, iy, s)
        val cc = hash(ix, iy + 1, s); val d = hash(ix + 1, iy + 1, s)
        // Expanded form of bilinear interpolation a + (b−a)sx + (c−a)sy + (a−b−c+d)sx·sy.
        return (b - a) * sx + a + (cc - a) * sy + (a - b - cc + d) * sx * sy
    }

    /**
     * Fractal sum of oct octaves. Each octave doubles the frequency, halves the weight and shifts
     * the seed by 17. Dividing by the total weight keeps the result in [0, 1]. oct must be at
     * least 1, or the final division is 0/0.
     */
    private fun fbm(x0: Float, y0: Float, oct: Int, s: Int): Float {
        var x = x0; var y = y0
        var f = 1f; var sum = 0f; var tot = 0f
        repeat(oct) { o ->
            sum += vnoise(x, y, s + o * 17) * f
            tot += f; f *= 0.5f; x *= 2f; y *= 2f
        }
        return sum / tot
    }

    /**
     * Clamp to [0, 1], used for masks that may go negative or above one.
     */
    private fun clip01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v
    private fun sq(v: Float) = v * v

    /** Piecewise-linear colour ramp over v; stops are (position, r, g, b). */
    private fun ramp(st: FloatArray, v: Float, out: FloatArray) {
        // Stops are groups of four floats (position, r, g, b) in rising position order. Values at
        // or below the first stop take its colour, and values past the last stop take the last
        // colour. Between stops it interpolates linearly: for RAMPS[1] at v=0.31, t=0.5 gives (6,
        // 9, 18).
        val n = st.size / 4
        if (v <= st[0]) { out[0] = st[1]; out[1] = st[2]; out[2] = st[3]; return }
        for (i in 1 until n) {
            val o = i * 4
            if (v <= st[o]) {
                // The loop reaches here only at the first stop whose position is at least v, so
                // the previous stop is below v and the divisor is positive.
                val t = (v - st[o - 4]) / (st[o] - st[o - 4])
                out[0] = st[o - 3] + (st[o + 1] - st[o - 3]) * t
                out[1] = st[o - 2] + (st[o + 2] - st[o - 2]) * t
                out[2] = st[o - 1] + (st[o + 3] - st[o - 1]) * t
                return
            }
        }
        val o = (n - 1) * 4
        out[0] = st[o + 1]; out[1] = st[o + 2]; out[2] = st[o + 3]
    }

    /** Tilted soft band modulated by fbm. */
    private fun milky(u: Float, v: Float): Float {
        val d = (1062f * u + 1178f * v - 673f) / 260f
        return exp(-d * d) * fbm(u * 9.7f, v * 4.5f, 4, 11).pow(1.6f)
    }

    /** One 320×160 painted backdrop for scene id [sc]. */
    private fun wall(sc: Int): IntArray {
        // Resolves each pixel from its cell-centre coordinates u, v in (0, 1). Ids outside 1..10
        // are clamped to a valid ramp, so index 0 and its empty array are never read. Ids with no
        // branch below, such as 10, get only the ramp.
        val px = IntArray(LW * LH)
        val st = RAMPS[sc.coerceIn(1, 10)]
        val rgb = FloatArray(3)
        // Beam parameters for scene 7.
        val bCx = FloatArray(11) { -0.1f + hash(it, 1, 71) * 1.2f }
        val bWd = FloatArray(11) { 0.012f + hash(it, 2, 71) * 0.032f }
        val bSl = FloatArray(11) { (0.18f + hash(it, 3, 71) * 0.16f) * 0.466f }
        val bA = FloatArray(11) { 0.1f + hash(it, 4, 71) * 0.2f }
        val yb = floatArrayOf(0.29f, 0.45f, 0.18f)
        val tall = floatArrayOf(0.255f, 0.2f, 0.22f)
        val amp = floatArrayOf(0.9f, 0.63f, 0.4f)
        val aur = arrayOf(
            floatArrayOf(60f, 255f, 150f),
            floatArrayOf(40f, 230f, 190f),
            floatArrayOf(150f, 90f, 255f)
        )
        val cones = floatArrayOf(0.22f, 0.5f, 0.78f)
        for (y in 0 until LH) {
            // Half-pixel offset samples cell centres: row 0 gives v=0.5/160.
            val v = (y + 0.5f) / LH
            for (x in 0 until LW) {
                val u = (x + 0.5f) / LW
                ramp(st, v, rgb)
                var r = rgb[0]; var g = rgb[1]; var b = rgb[2]

                // Adds an elliptical Gaussian glow to the current pixel.
                fun glow(cx: Float, cy: Float, rx: Float, ry: Float,
                         cr: Float, cg: Float, cb: Float, a: Float) {
                    val e = exp(-(sq((u - cx) / rx) + sq((v - cy) / ry))) * a
                    r += cr * e; g += cg * e; b += cb * e
                }

                when (sc) {
                    1 -> { // milky band + faint glow at the bottom
                        val mw = milky(u, v) * 1.5f
                        r += 70f * mw; g += 84f * mw; b += 120f * mw
                        glow(0.5f, 1.03f, 0.55f, 0.145f, 60f, 90f, 150f, 0.55f)
                    }
                    2 -> { // fine noise + warm glows near the top
                        val m = 0.86f + 0.28f * fbm(u * 60f, v * 28f, 3, 21)
                        r *= m; g *= m; b *= m
                        glow(0.5f, 0.03f, 0.42f, 0.44f, 255f, 170f, 90f, 0.34f)
                        glow(0.08f, 0.18f, 0.095f, 0.36f, 255f, 150f, 70f, 0.22f)
                        glow(0.93f, 0.15f, 0.087f, 0.34f, 255f, 150f, 70f, 0.20f)
                    }
                    3 -> { // clouds in the lower part
                        val cl = sq(fbm(u * 6f, v * 22f, 4, 31)) * clip01((v - 0.18f) / 0.6f) * 1.3f
                        r += 120f * cl; g += 60f * cl; b += 40f * cl
                    }
                    4 -> { // smoke + warm glow below center
                        val cl = sq(fbm(u * 8f, v * 4f, 4, 41)) * clip01((v - 0.1f) / 0.76f)
                        r += 120f * cl; g += 34f * cl; b += 16f * cl
                        glow(0.5f, 1.05f, 0.60f, 0.20f, 255f, 90f, 30f, 0.5f)
                    }
                    5 -> { // noise modulation + three light cones from the top
                        val m = 0.55f + 1.0f * fbm(u * 6f, v * 3f, 5, 51)
                        r *= m; g *= m; b *= m
                        cones.forEach { cx ->
                            val wd = 0.036f + v * 0.158f
                            val cone = exp(-sq((u - cx) / wd)) * (clip01(1f - v * 1.024f).pow(1.4f)) * 0.42f
                            r += 150f * cone; g += 158f * cone; b += 172f * cone
                        }
                    }
                    6 -> { // aurora curtains + ground light pool
                        for (i in 0 until 3) {
                            // Each of the three curtains has a wavy baseline y0 taken from
                            // low-frequency noise along u. The high-frequency fbm term adds thin
                            // vertical streaks.
                            val y0 = yb[i] + (vnoise(u * 5f, 0.37f, 61 + i) - 0.5f) * 0.36f
                            val ray = 0.45f + 0.55f * fbm(u * 150f, 0.21f, 2, 67 + i)
                            val inn = clip01(vnoise(u * 3.2f + i * 0.4f, 0.83f, 64 + i) * 2.4f - 0.85f).pow(1.5f) * ray * 1.5f
                            // Above the baseline the light fades slowly, over tall[i]. Below it,
                            // the light cuts off within about 0.022 of the height, which gives
                            // each curtain a bright lower edge.
                            val sh = if (v <= y0) exp(-(y0 - v) / tall[i]) else exp(-(v - y0) / 0.022f)
                            val a = sh * inn * amp[i]
                            r += aur[i][0] * a; g += aur[i][1] * a; b += aur[i][2] * a
                        }
                        glow(0.5f, 1.03f, 0.60f, 0.127f, 40f, 200f, 140f, 0.25f)
                    }
                    7 -> { // slanted light beams from the top + noise
                        var beam = 0f
                        for (i in 0 until 11) {
                            // Beam centres drift sideways as v grows, so the beams slant. Widths
                            // grow by 0.0466 across the height, and exp(−1.9v) fades them
                            // downward.
                            val c = bCx[i] + bSl[i] * v
                            val w = bWd[i] + v * 0.0466f
                            beam += exp(-sq((u - c) / w)) * exp(-v * 1.9f) * bA[i]
                        }
                        r += 150f * beam; g += 255f * beam; b += 235f * beam
                        val m = 0.82f + 0.36f * fbm(u * 28f, v * 13f, 3, 73)
                        r *= m; g *= m; b *= m
                    }
                    8 -> { // nebula: two fbm masks mixed with a third for texture
                        val a = fbm(u * 4.9f, v * 2.3f, 5, 81)
                        val bb = fbm(u * 6.6f + 17f, v * 3.1f + 9f, 5, 83)
                        val cc = fbm(u * 15.8f, v * 7.4f, 4, 85)
                        // Two thresholded masks each cover only the parts of their fbm above about
                        // 0.4. The m1·m2 terms brighten where the clouds overlap, and cc adds
                        // texture to both.
                        val m1 = clip01(2.2f * a - 0.85f).pow(1.4f) * (0.6f + 0.8f * cc)
                        val m2 = clip01(2.2f * bb - 0.90f).pow(1.5f) * (0.6f + 0.8f * cc)
                        r += 161.5f * m1 + 49f * m2 + 306f * m1 * m2
                        g += 51f * m1 + 77f * m2 + 192f * m1 * m2
                        b += 187f * m1 + 178.5f * m2 + 264f * m1 * m2
                    }
                    9 -> { // amber haze
                        glow(0.5f, 1.03f, 0.60f, 0.17f, 255f, 170f, 80f, 0.35f)
                    }
                }
                // Packs opaque ARGB. Each channel is rounded and clamped, because glows and masks
                // can push values past 255.
                px[y * LW + x] = (0xFF shl 24) or
                    (r.roundToInt().coerceIn(0, 255) shl 16) or
                    (g.roundToInt().coerceIn(0, 255) shl 8) or
                    b.roundToInt().coerceIn(0, 255)
            }
        }
        return px
    }

    // ---- Sparkle decorators -------------------------------------------------------

    private fun rgba(rgb: Int, a: Float) =
        ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24) or (rgb and 0xFFFFFF)

    /**
     * Draws a filled circle of diameter d, reusing the caller's paint by overwriting its colour.
     */
    private fun dot(c: Canvas, p: Paint, cx: Float, cy: Float, d: Float, col: Int) {
        p.color = col
        c.drawCircle(cx, cy, d * 0.5f, p)
    }

    /** Scales a decoration count by the canvas aspect ratio. */
    private fun count(n: Int, w: Float, h: Float) =
        (n * (w / h) / 1.61f).roundToInt().coerceAtLeast(1)

    /**
     * Scatters stars over the upper vmax fraction of the canvas. Sizes scale by k, which follows
     * height and never drops below 0.6. Mode 0 keeps every star, mode 1 thins them outside the
     * milky band, and mode 2 thins them toward vmax.
     */
    private fun stars(c: Canvas, p: Paint, w: Float, h: Float, n: Int,
                      vmax: Float, tint: Int, seed: Long, mode: Int) {
        val r = Rand(seed)
        val k = max(0.6f, h / 1178f)
        // count scales n by the canvas aspect ratio relative to 1.61, with at least one. n=2600 at
        // an aspect of 3.22 gives 5200.
        count(n, w, h).let { cnt ->
            repeat(cnt) {
                val u = r.nextFloat()
                val v = r.nextFloat() * vmax
                // Raising to the fourth power skews brightness toward dim, so only about 5% of
                // values exceed 0.82.
                val b = r.nextFloat().toDouble().pow(4.0).toFloat()
                val pr = r.nextFloat()
                var dens = 1f
                if (mode == 1) dens = clip01(milky(u, v) * 2.2f + 0.35f)
                if (mode == 2) dens = clip01(1f - v / vmax)
                // All four random values are drawn before rejection, so a given seed places the
                // same stars whatever the mode.
                if (pr > dens) return@repeat
                val cx = u * w; val cy = v * h
                if (b > 0.82f) {
                    // rgba turns a 0–1 alpha into the top byte after clamping: 0.10 becomes 26.
                    // Bright stars get two translucent halos and a white core.
                    dot(c, p, cx, cy, 11f * k, rgba(tint, 0.10f))
                    dot(c, p, cx, cy, 5f * k, rgba(tint, 0.26f))
                    dot(c, p, cx, cy, 2.2f * k, 0xFFFFFFFF.toInt())
                } else {
                    dot(c, p, cx, cy, (1.2f + 0.8f * b) * k, rgba(tint, 0.22f + 0.78f * b))
                }
            }
        }
    }

    /**
     * Scatters glowing specks. With rise set, v = 1 − q^2.2 crowds them toward the bottom: q=0.5
     * gives v≈0.78. strength scales the alpha of both the halo and the dot.
     */
    private fun specks(c: Canvas, p: Paint, w: Float, h: Float, n: Int, col: Int,
                       seed: Long, rise: Boolean, strength: Float) {
        val r = Rand(seed)
        val k = max(0.6f, h / 1178f)
        count(n, w, h).let { cnt ->
            repeat(cnt) {
                val u = r.nextFloat()
                val q = r.nextFloat()
                val br = sq(r.nextFloat())
                val v = if (rise) 1f - (q).pow(2.2f) else q
                val cx = u * w; val cy = v * h
                if (br > 0.35f) dot(c, p, cx, cy, 9f * k, rgba(col, 0.10f * br * strength))
                dot(c, p, cx, cy, (1.2f + 1.2f * br) * k, rgba(col, min(1f, (0.15f + 0.85f * br) * strength)))
            }
        }
    }

    /**
     * Soft discs with radius 10–58 scaled by k, each in one of four warm colours. The stroked
     * outline uses 1.3× the fill alpha, capped at one, so every disc has a visible rim.
     */
    private fun bokeh(c: Canvas, p: Paint, w: Float, h: Float, n: Int, seed: Long) {
        val r = Rand(seed)
        val k = max(0.6f, h / 1178f)
        val cols = intArrayOf(0xFFC46E, 0xFFAA46, 0xFFE0A0, 0xFF8C3C)
        val o = Paint(Paint.ANTI_ALIAS_FLAG)
        o.style = Paint.Style.STROKE
        o.strokeWidth = 1f
        count(n, w, h).let { cnt ->
            repeat(cnt) {
                val u = r.nextFloat(); val v = r.nextFloat()
                val rad = (10f + 48f * r.nextFloat()) * k
                val a = (0.04f + 0.16f * r.nextFloat()); val col = cols[r.nextInt(4)]
                p.color = rgba(col, a)
                c.drawCircle(u * w, v * h, rad, p)
                o.color = rgba(col, min(1f, a * 1.3f))
                c.drawCircle(u * w, v * h, rad, o)
            }
        }
    }

    /** City: two building layers with randomly lit windows. */
    private fun skyline(c: Canvas, p: Paint, w: Float, h: Float, seed: Long) {
        // Draws the back layer first, taller and lighter. The front layer then covers its lower
        // part. Buildings start just left of zero so the first one runs off the edge, and new ones
        // are added until x passes the width.
        val r = Rand(seed)
        val k = max(0.6f, h / 1178f)
        val shade = intArrayOf(0xFF1A243A.toInt(), 0xFF0E1422.toInt())
        val lights = intArrayOf(0xFFCE82, 0xC8E0FF, 0xFFAA5A)
        val hmin = floatArrayOf(260f, 140f); val hmax = floatArrayOf(520f, 400f)
        val lit = floatArrayOf(0.10f, 0.16f)
        for (layer in 0..1) {
            var x = -20f * k
            while (x < w) {
                val bw = (60f + 110f * r.nextFloat()) * k
                val bh = (hmin[layer] + (hmax[layer] - hmin[layer]) * r.nextFloat()) * k
                val top = h - bh
                p.color = shade[layer]
                c.drawRect(x, top, x + bw, h, p)
                var wy = top + 12f * k
                while (wy < h - 8f * k) {
                    var wx = x + 8f * k
                    while (wx < x + bw - 8f * k) {
                        // Random values are drawn for every window slot, lit or not, so the stream
                        // and the layout stay fixed for a seed.
                        val pick = r.nextFloat(); val a = 0.45f + 0.5f * r.nextFloat(); val ci = r.nextInt(3)
                        if (pick < lit[layer]) {
                            p.color = rgba(lights[ci], a)
                            c.drawRect(wx, wy, wx + 5f * k, wy + 6f * k, p)
                        }
                        wx += 13f * k
                    }
                    wy += 15f * k
                }
                // Each building is followed by a random gap of 0–14k before the next one.
                x += bw + 14f * k * r.nextFloat()
            }
        }
    }

    // ---- Composition ---------------------------------------------------------------

    private fun scene(c: Canvas, w: Float, h: Float, sc: Int, fy: Float, floorTint: Int) {
        // The order matters. The wall goes first, then clipped sparkles, then the floor, then the
        // reflection, then the seam. img is recycled only at the end because the reflection draws
        // it again.
        val px = wall(sc)
        val img = Bitmap.createBitmap(px, LW, LH, Bitmap.Config.ARGB_8888)
        val o = Paint(Paint.FILTER_BITMAP_FLAG)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // k uses the wall height fy, so decorations scale with the painted area.
        val k = max(0.6f, fy / 1178f)
        c.drawBitmap(img, null, RectF(0f, 0f, w, fy), o)
        // Sparkle layers clipped to the wall.
        c.save(); c.clipRect(0f, 0f, w, fy)
        when (sc) {
            1 -> stars(c, p, w, fy, 2600, 1f, 0xFFFFFF, 101, 1)
            2 -> {
                // Scene 2 adds thin dark vertical strips every 212k starting at 46k. The second
                // loop adds a faint warm one-pixel line just right of each strip.
                p.color = 0x52000000
                val gp = 212f * k
                var x = 46f * k
                while (x < w) { c.drawRect(x, 0f, x + max(1f, 1.6f * k), fy, p); x += gp }
                p.color = rgba(0xFFC890, 0.05f)
                x = 46f * k
                while (x < w) { c.drawRect(x + max(1f, 1.6f * k), 0f, max(1f, 1.6f * k) + x + 1f, fy, p); x += gp }
            }
            3 -> stars(c, p, w, fy, 900, 0.4f, 0xFFFFFF, 103, 2)
            4 -> specks(c, p, w, fy, 900, 0xFF9A3C, 104, true, 1f)
            6 -> stars(c, p, w, fy, 1700, 1f, 0xFFFFFF, 106, 0)
            7 -> specks(c, p, w, fy, 500, 0xAAFFF0, 107, false, 0.5f)
            8 -> stars(c, p, w, fy, 2400, 1f, 0xFFF0FF, 108, 0)
            9 -> bokeh(c, p, w, fy, 150, 109)
            10 -> {
                stars(c, p, w, fy, 400, 0.3f, 0xFFFFFF, 110, 2)
                skyline(c, p, w, fy, 111)
            }
        }
        c.restore()
        // Floor: wall colour sampled near its bottom rows mixed with the floor tint,
        // fading toward near-black; then a mirrored reflection beneath the horizon.
        var r = 0f; var g = 0f; var b = 0f
        for (i in 0 until 5) {
            // Samples five columns, 32, 96, 160, 224 and 288, on row 157 near the bottom of the
            // wall.
            val q = px[(i * 2 + 1) * LW / 10 + (LH - 3) * LW]
            r += (q shr 16 and 255); g += (q shr 8 and 255); b += (q and 255)
        }
        r /= 5f; g /= 5f; b /= 5f
        // The floor top is half the tint plus 30% of the averaged wall colour. A tint channel of
        // 64 with a wall average of 100 gives 62.
        val tr = (0.5f * (floorTint shr 16 and 255) + 0.3f * r).roundToInt().coerceIn(0, 255)
        val tg = (0.5f * (floorTint shr 8 and 255) + 0.3f * g).roundToInt().coerceIn(0, 255)
        val tb = (0.5f * (floorTint and 255) + 0.3f * b).roundToInt().coerceIn(0, 255)
        val top = (tr shl 16) or (tg shl 8) or tb
        val fill = Paint()
        fill.shader = LinearGradient(
            0f, fy, 0f, h,
            top or 0xFF000000.toInt(), 0xFF060709.toInt(), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, fy, w, h, fill)
        // The reflection is at most 140k tall, and is skipped when 2 px or less of floor remains.
        val rh = min(140f * k, h - fy)
        if (rh > 2f) {
            c.save(); c.clipRect(0f, fy, w, fy + rh)
            c.save()
            c.translate(0f, 2f * fy)
            // With the translate, row 0 of the wall maps to 2fy and row 160 to fy, so the bitmap
            // flips downward from the horizon.
            c.scale(w / LW, -fy / LH) // mirror bitmap across the horizon
            o.alpha = 77 // 30%
            c.drawBitmap(img, 0f, 0f, o)
            c.restore()
            // deep moves from the floor-top colour toward (6, 7, 9) in proportion to how much of
            // the floor the reflection covers. When it covers the whole floor, it matches the
            // gradient's dark end.
            val t = min(1f, rh / max(1f, h - fy))
            val dr = (tr + (6 - tr) * t).roundToInt()
            val dg = (tg + (7 - tg) * t).roundToInt()
            val db = (tb + (9 - tb) * t).roundToInt()
            val deep = (dr shl 16) or (dg shl 8) or db
            // deep has no alpha bits, so this overlay goes from transparent at the horizon to
            // opaque at the reflection's lower edge, hiding the mirrored image as it goes down.
            fill.shader = LinearGradient(0f, fy, 0f, fy + rh, deep, deep or 0xFF000000.toInt(), Shader.TileMode.CLAMP)
            c.drawRect(0f, fy, w, fy + rh, fill)
            c.restore()
        }
        // Dark seam along the horizon.
        p.color = 0x59000000 // 0.35 alpha
        c.drawRect(0f, fy - 1f, w, fy + 0.5f, p)
        img.recycle()
    }

    /** Scene 0: plain gradient wall with soft highlight bands, darkened sides and a floor. */
    private fun plain(c: Canvas, w: Float, h: Float, fy: Float) {
        // Paints only with gradients, so no wall bitmap or noise is involved.
        val p = Paint()
        p.shader = LinearGradient(
            0f, 0f, 0f, fy,
            intArrayOf(0xFFA9B3BD.toInt(), 0xFF7A848E.toInt(), 0xFF4A5159.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w, fy, p)
        // soft vertical highlight bands.
        for (q in arrayOf(floatArrayOf(0.16f, 0.10f, 0.10f), floatArrayOf(0.52f, 0.16f, 0.07f), floatArrayOf(0.86f, 0.09f, 0.09f))) {
            val cx = w * q[0]; val hw = w * q[1]
            p.shader = LinearGradient(
                cx - hw, 0f, cx + hw, 0f,
                intArrayOf(0x00FFFFFF, rgba(0xFFFFFF, q[2]), 0x00FFFFFF),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
            c.drawRect(cx - hw, 0f, cx + hw, fy, p)
        }
        // darkened side edges.
        val ew = w * 0.16f
        p.shader = LinearGradient(0f, 0f, ew, 0f, 0x4D000000, 0x00000000, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, ew, fy, p)
        p.shader = LinearGradient(w, 0f, w - ew, 0f, 0x4D000000, 0x00000000, Shader.TileMode.CLAMP)
        c.drawRect(w - ew, 0f, w, fy, p)
        // floor body.
        val floor = max(fy + 1f, h)
        p.shader = LinearGradient(
            0f, fy, 0f, floor,
            intArrayOf(0xFF3D434A.toInt(), 0xFF23272C.toInt(), 0xFF131518.toInt()),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, fy, w, h, p)
        // soft shadow just above the horizon.
        p.shader = LinearGradient(0f, fy - 14f, 0f, fy, 0x00000000, 0x29000000, Shader.TileMode.CLAMP)
        c.drawRect(0f, fy - 14f, w, fy, p)
    }

    /**
     * Deterministic 48-bit linear congruential generator. Each decorator creates its own with a
     * fixed seed, so layouts repeat exactly between renders.
     */
    private class Rand(seed: Long) {
        private var s = seed
        fun nextInt(): Int {
            s = s * 25214903917L + 11L and 0xFFFFFFFFFFFFL; return (s shr 16).toInt()
        }
        /**
         * Scales the unsigned 32-bit output by maxValue and keeps the high word, giving 0 until
         * maxValue.
         */
        fun nextInt(maxValue: Int) = ((nextInt().toLong() and 0xFFFFFFFFL) * maxValue shr 32).toInt()
        /**
         * Divides by 2^32 and caps just below one, so the results fall in [0, 1).
         */
        fun nextFloat() = (min(
            (nextInt().toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0,
            0.9999999
        )).toFloat()
    }
}
