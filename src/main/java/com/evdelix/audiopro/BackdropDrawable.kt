/*
 * Paints ConsoleArt's shared backdrop bitmap stretched over the drawable's bounds. Every bounds
 * change asks ConsoleArt for a backdrop sized to the new bounds and passes invalidateSelf as the
 * ready callback, so the next draw picks up the finished bitmap; until then draw fills with EK.BG.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** Draws the console backdrop bitmap scaled to its bounds, or the plain background colour while no
 *  backdrop is available. */
class BackdropDrawable(private val context: Context) : Drawable() {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    override fun onBoundsChange(bounds: Rect) {
        ConsoleArt.requestBackdrop(context, bounds.width(), bounds.height()) { invalidateSelf() }
    }

    override fun draw(canvas: Canvas) {
        val b = ConsoleArt.backdrop
        // hardware-config bitmaps can't be drawn on a software canvas — fill with the background
        // colour instead
        if (b == null || (b.config == Bitmap.Config.HARDWARE && !canvas.isHardwareAccelerated)) {
            canvas.drawColor(EK.BG)
            return
        }
        dst.set(bounds)
        // A null source rect draws the whole bitmap scaled into dst, and the filter flag on paint
        // smooths that scaling.
        canvas.drawBitmap(b, null, dst, paint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
