/*
 * Draws a horizontal level bar that the level setter repaints only when the change will be
 * visible. shown records the level at the last draw, with −1 meaning never drawn. onSizeChanged
 * resets shown together with the gradient shader. The shader spans the full width, so the fill
 * shows only the part of the gradient up to the level.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.math.abs

/**
 * A level bar: the fill grows to the level (0–1) with a gradient of [colors]. A new level repaints only when
 * the fill has moved at least 0.5 px since the last paint, or has just dropped to zero.
 *
 * Two looks:
 *  • CONSOLE (when EK.console is set): LED segments — the fill on a dark track, cut by track-coloured gaps.
 *  • FLAT: a rounded fill on a rounded control-stroke track.
 */
class MeterBar(context: Context, private val colors: IntArray) : View(context) {
    private val led = EK.console != null
    private val density = resources.displayMetrics.density
    private val back = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (led) 0xFF04080C.toInt() else EK.CONTROL_STROKE
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    var level = 0f
        set(value) {
            val new = value.coerceIn(0f, 1f)
            field = new
            // width is 0 before layout, so only the shown < 0 test can trigger a repaint then. On
            // a 200 px bar, a change of 0.002 is 0.4 px and is skipped.
            if (shown < 0f || abs(new - shown) * width >= 0.5f || (new == 0f && shown != 0f)) invalidate()
        }
    private var shown = -1f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        fill.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        shown = -1f
    }

    override fun onDraw(canvas: Canvas) {
        shown = level
        val w = width.toFloat(); val h = height.toFloat()
        if (led) {
            canvas.drawRect(0f, 0f, w, h, back)
            val right = w * level
            if (level > 0f) {
                canvas.drawRect(0f, 0f, right, h, fill)
                val step = 4f * density
                var x = 2.5f * density
                // Gaps 1.5 dp wide repeat every 4 dp from 2.5 dp and are painted in the track
                // colour, stopping at the fill's right edge.
                while (x < right) {
                    canvas.drawRect(x, 0f, x + 1.5f * density, h, back)
                    x += step
                }
            }
        } else {
            val r = h / 2f
            canvas.drawRoundRect(0f, 0f, w, h, r, r, back)
            if (level > 0f) canvas.drawRoundRect(0f, 0f, w * level, h, r, r, fill)
        }
    }
}
