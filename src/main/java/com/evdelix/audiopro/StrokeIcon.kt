/*
 * Turns SVG path data into a stroked Drawable. The path is parsed once; each draw maps it through
 * a scale-then-translate matrix into a copy that fits the current bounds, and the stroke width is
 * scaled by the same factor.
 */
package com.evdelix.audiopro

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import androidx.core.graphics.PathParser

/** An SVG path rendered as a stroked icon, scaled from a 24-unit grid and
 *  centred in whatever bounds it is drawn in. */
class StrokeIcon(pathData: String, color: Int, private val strokeUnits: Float = 1.8f) : Drawable() {
    /**
     * Kept untouched as the 24-unit original; every draw transforms it afresh into drawn.
     */
    private val source = PathParser.createPathFromPathData(pathData)
    private val drawn = Path()
    private val matrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        setColor(color)
    }

    /**
     * Invalidates so a colour change repaints without the caller asking.
     */
    fun setColor(color: Int) { paint.color = color; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Scale from the shorter side keeps the icon square; bounds of 48×36 give s = 1.5.
        val s = minOf(b.width(), b.height()) / 24f
        matrix.setScale(s, s)
        // The translate is added after the scale, so offsets are in pixels. With 48×36 bounds the
        // scaled icon is 36 wide and shifts (48 − 36) / 2 = 6 px right.
        matrix.postTranslate(b.left + (b.width() - 24f * s) / 2f, b.top + (b.height() - 24f * s) / 2f)
        source.transform(matrix, drawn)
        // Stroke scales with the icon: the default 1.8 units becomes 2.7 px at s = 1.5.
        paint.strokeWidth = strokeUnits * s
        canvas.drawPath(drawn, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
