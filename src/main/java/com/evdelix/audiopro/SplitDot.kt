/*
 * Draws a circular swatch for one Palette, split along the diagonal from top-right to bottom-left,
 * with a surrounding ring whose weight and colour show whether it is chosen. Each draw clips the
 * two fills to an inset circle, then removes the clip before drawing the ring.
 */
package com.evdelix.audiopro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** The dot's face is a diagonal split: console dotA on one side (top-left), console
 *  dotB on the other (bottom-right). Themes without a console fill the halves with
 *  bg and brand. A heavier text-coloured ring marks the chosen dot. */
@SuppressLint("ViewConstructor")
class SplitDot(context: Context, private val p: Palette) : View(context) {

    /**
     * Reused for both halves; only its colour changes between the two fills.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val clip = Path()
    private val half = Path()
    /**
     * Converts the dp sizes below into pixels.
     */
    private val density = resources.displayMetrics.density
    /**
     * The setter invalidates, so flipping the flag redraws the ring straight away.
     */
    var chosen = false
        set(v) { field = v; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Half the shorter side, so the circle fits a non-square view; a 48×40 px view gives r =
        // 20.
        val r = minOf(w, h) / 2f
        val inset = 4 * density
        clip.reset()
        clip.addCircle(w / 2f, h / 2f, r - inset, Path.Direction.CW)
        canvas.save()
        // The clip turns the full-rect fill below into a disc of radius r minus 4dp.
        canvas.clipPath(clip)
        fillPaint.color = p.console?.dotA ?: p.bg
        canvas.drawRect(0f, 0f, w, h, fillPaint)
        half.reset()
        // The triangle runs top-right, bottom-right, bottom-left, covering the lower-right half.
        half.moveTo(w, 0f); half.lineTo(w, h); half.lineTo(0f, h); half.close()
        fillPaint.color = p.console?.dotB ?: p.brand
        canvas.drawPath(half, fillPaint)
        // Restores before the ring so the ring isn't clipped to the face.
        canvas.restore()
        if (chosen) {
            ring.strokeWidth = 2.5f * density
            ring.color = EK.TEXT
            // The 2.5dp stroke is centred at r − 1.5dp, so it spans r − 2.75dp to r − 0.25dp. That
            // leaves a 1.25dp gap outside the face and stays inside the view.
            canvas.drawCircle(w / 2f, h / 2f, r - 1.5f * density, ring)
        } else {
            ring.strokeWidth = 1f * density
            ring.color = EK.CONTROL_STROKE
            // The thin unchosen ring sits right on the face's edge.
            canvas.drawCircle(w / 2f, h / 2f, r - inset, ring)
        }
    }
}
