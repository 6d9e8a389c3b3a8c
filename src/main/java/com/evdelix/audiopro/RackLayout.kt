/*
 * Vertical LinearLayout that builds the rack: addModule puts a rail above each card, close appends
 * the foot strip, and dispatchDraw paints the side-post bitmaps from ConsoleArt over the finished
 * children. Call addModule for every card before close, since a module added after it would follow
 * the lip.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

/** The console rack stacks modules between two side posts. In the deck skin this
 *  layout draws the side posts and a skinned top/bar/lip around the children's cards.
 *  The post art is read from ConsoleArt on every draw. */
class RackLayout(context: Context) : LinearLayout(context) {

    private val d = resources.displayMetrics.density
    private var modules = 0
    /**
     * Posts are 22 dp wide against 12 dp of side padding, so each covers 10 dp of the cards'
     * edges; at density 2 that is 44 px over 24 px of padding.
     */
    private val postW = 22f * d

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()

    init {
        orientation = VERTICAL
        val side = (12f * d).roundToInt(); val v = (8f * d).roundToInt()
        setPadding(side, v, side, v)
        setWillNotDraw(false)           // we draw the side posts over our padding
    }

    /** Add the next module card beneath a rail: the top rail for the first module,
     *  a bar between later ones. */
    fun addModule(v: View) {
        val kind = if (modules == 0) RailView.TOP else RailView.BAR
        addView(RailView(context, kind), LinearLayout.LayoutParams(-1, -2))
        addView(v, LinearLayout.LayoutParams(-1, -2))
        modules++
    }

    /** Seal the stack with the rack foot strip (call once, after the last module). */
    fun close() {
        addView(RailView(context, RailView.LIP), LinearLayout.LayoutParams(-1, -2))
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children first, then the posts over their edge columns.
        super.dispatchDraw(canvas)
        val h = height.toFloat()
        val a = ConsoleArt.postL; val b = ConsoleArt.postR
        // A missing post bitmap is simply skipped, leaving that side bare.
        if (a != null) { dst.set(0f, 0f, postW, h); canvas.drawBitmap(a, null, dst, paint) }
        if (b != null) { dst.set(width - postW, 0f, width.toFloat(), h); canvas.drawBitmap(b, null, dst, paint) }
    }
}
