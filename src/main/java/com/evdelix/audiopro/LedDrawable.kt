/*
 * Draws a fixed-size LED dot centred in its bounds: a faint halo of the colour across the full
 * size, then a solid core.
 */
package com.evdelix.audiopro

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class LedDrawable(private val color: Int, private val sizePx: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // For example, a sizePx of 20 gives a core radius of 5.6 and a halo radius of 10.
        val r = sizePx * 0.28f
        // Keeps the colour's RGB and replaces its alpha with 0x38.
        paint.color = (color and 0x00FFFFFF) or 0x38000000
        canvas.drawCircle(cx, cy, sizePx * 0.5f, paint)
        paint.color = color
        canvas.drawCircle(cx, cy, r, paint)
    }
    /**
     * Alpha and colour filters have no effect on the drawing.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx
}
