/*
 * Paints a knob in layers: the dark track, the value arc, then a shadow or glow, the dial and
 * finally the pointer. The paints and rectangles are shared and reused on every call, so drawing
 * allocates nothing.
 */
package com.evdelix.audiopro

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs

/** Knob painter: dark 270° track, value arc in the parameter color,
 *  drop shadow or held glow, bitmap dial, pointer. */
object KnobPainter {
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val photo = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pointer = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val box = RectF()
    private val dst = RectF()

    /** [frac]: position 0..1; arc runs from [from] to [frac] (0.5 for bipolar
     *  arcs growing outward from center). */
    fun draw(canvas: Canvas, cx: Float, cy: Float, radius: Float, frac: Float,
             from: Float, color: Int, d: Float, held: Boolean = false) {
        // The stroke is at least 2.5 dp wide, otherwise 15% of the radius. For example, radius 48
        // and d 2 give max(5, 7.2) = 7.2.
        val rw = maxOf(2.5f * d, radius * 0.15f)
        // Insetting by half the stroke keeps the ring inside the radius.
        val rr = radius - rw / 2
        box.set(cx - rr, cy - rr, cx + rr, cy + rr)
        ring.strokeWidth = rw
        ring.color = 0xFF04080C.toInt()
        // Canvas angles run clockwise from 3 o'clock, so the 270° sweep starts at the lower left
        // and ends at the lower right.
        canvas.drawArc(box, 135f, 270f, false, ring)
        val arcSweep = abs(frac - from) * 270f
        // Sweeps under 0.5° are skipped, such as a bipolar knob sitting at centre.
        if (arcSweep > 0.5f) {
            ring.color = color
            // Starting at the smaller fraction keeps the sweep positive. For example, from 0.5 and
            // frac 0.25 give a start of 202.5° and a sweep of 67.5°.
            canvas.drawArc(box, 135f + minOf(from, frac) * 270f, arcSweep, false, ring)
        }
        val kr = radius - rw - 1.5f * d
        if (held) {
            // The glow keeps the parameter's RGB at alpha 0x80.
            solid.color = (color and 0x00FFFFFF) or 0x80000000.toInt()
            canvas.drawCircle(cx, cy, kr + 1.5f * d, solid)
        } else {
            solid.color = 0x59000000
            canvas.drawCircle(cx, cy + 1.5f * d, kr + 0.5f * d, solid)
        }
        val bmp = ConsoleArt.knob
        if (bmp != null) {
            dst.set(cx - kr, cy - kr, cx + kr, cy + kr)
            canvas.drawBitmap(bmp, null, dst, photo)
        } else {
            solid.color = 0xFF9AA3AD.toInt() // plain dial when no bitmap is available
            canvas.drawCircle(cx, cy, kr, solid)
        }
        canvas.save()
        // The pointer is drawn straight up, so frac 0 rotates to -135°, 0.5 gives 0° and 1 gives
        // 135°, matching the arc's ends.
        canvas.rotate(-135f + frac * 270f, cx, cy)
        pointer.strokeWidth = maxOf(2f * d, kr * 0.12f)
        pointer.color = 0xFF1A1F25.toInt()
        canvas.drawLine(cx, cy - kr * 0.8f, cx, cy - kr * 0.3f, pointer)
        canvas.restore()
    }
}
