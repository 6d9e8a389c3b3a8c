/*
 * Draws one rack strip chosen by kind, looking its bitmap up in ConsoleArt on each draw and
 * stretching it over the whole view.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.roundToInt

/** A skinned strip from the rack-module artwork: the rack top band, a between-module bar,
 *  or the closing foot strip. Heights are fixed (dp) and the source bitmap is stretched
 *  to the view's size. */
class RailView(context: Context, private val kind: Int) : View(context) {
    companion object { const val TOP = 0; const val BAR = 1; const val LIP = 2 }

    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height ignores the parent's spec: TOP 12, BAR 16, anything else 14 dp, so at density 3 a
        // bar is 48 px; width takes the spec's size.
        val h = when (kind) { TOP -> 12f; BAR -> 16f; else -> 14f }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (h * d).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        // Any kind other than TOP or BAR uses the lip art.
        val bmp = when (kind) {
            TOP -> ConsoleArt.railTop
            BAR -> ConsoleArt.railBar
            else -> ConsoleArt.railLip
        }
        if (bmp != null) {
            dst.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawBitmap(bmp, null, dst, paint)
        } else canvas.drawColor(0xFF8A9098.toInt())   // missing-asset fallback
    }
}
