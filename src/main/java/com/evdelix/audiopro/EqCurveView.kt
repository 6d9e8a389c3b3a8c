/*
 * Draws the 32-band graphic EQ on a log frequency axis (20 Hz to 20 kHz, ±12 dB): a grid, a dot
 * per band gain at AudioEngine.BANDS_HZ, the selected band, and the teal line of the whole tone
 * curve (graphic EQ, the parametric bands with mute and solo applied, and the EQ gain). A drag
 * draws the curve into Settings.eq, setting every band it crosses; a tap selects the nearest band.
 * The owner hears onEditStart, onChanged for each change, onEditEnd, and onSelect.
 */
package com.evdelix.audiopro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

class EqCurveView(context: Context) : View(context) {
    var onEditStart: () -> Unit = {}
    var onChanged: () -> Unit = {}
    var onEditEnd: () -> Unit = {}
    var onSelect: () -> Unit = {}

    private var selected = -1
    private val d = resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val curve = Path()

    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var drawing = false

    fun setSelectedBand(i: Int) { selected = i; invalidate() }
    fun getSelectedBand(): Int = selected

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (180 * d).roundToInt())
    }

    private val pad get() = 8f * d
    private fun xOf(hz: Double): Float =
        pad + (width - 2 * pad) * (ln(hz / MIN_HZ) / ln(MAX_HZ / MIN_HZ)).toFloat()
    private fun hzOf(x: Float): Double =
        MIN_HZ * Math.pow(MAX_HZ / MIN_HZ, ((x - pad) / (width - 2 * pad)).coerceIn(0f, 1f).toDouble())
    private fun yOf(db: Double): Float = (height / 2f - (db / RANGE_DB).toFloat() * (height / 2f - pad))
    private fun dbOf(y: Float): Float {
        val db = (height / 2f - y) / (height / 2f - pad) * RANGE_DB.toFloat()
        return ((db * 2).roundToInt() / 2f).coerceIn(-12f, 12f)
    }

    /** The band whose x is nearest to [x]. */
    private fun bandAt(x: Float): Int {
        var best = 0
        for (i in AudioEngine.BANDS_HZ.indices)
            if (abs(xOf(AudioEngine.BANDS_HZ[i].toDouble()) - x) < abs(xOf(AudioEngine.BANDS_HZ[best].toDouble()) - x)) best = i
        return best
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        line.strokeWidth = 1f * d
        line.color = EK.GRID
        for (db in intArrayOf(-12, -6, 0, 6, 12)) c.drawLine(pad, yOf(db.toDouble()), w - pad, yOf(db.toDouble()), line)
        for (hz in doubleArrayOf(100.0, 1000.0, 10000.0)) c.drawLine(xOf(hz), pad, xOf(hz), h - pad, line)

        val eq = Settings.eq
        val bands = AudioEngine.BANDS_HZ
        if (selected in bands.indices) {
            line.strokeWidth = 2f * d; line.color = EK.GOLD
            c.drawLine(xOf(bands[selected].toDouble()), pad, xOf(bands[selected].toDouble()), h - pad, line)
        }
        // The whole tone curve, as the engine samples it.
        val param = Settings.effectiveParam()
        curve.reset()
        var x = pad
        while (x <= w - pad) {
            val y = yOf(EqMath.responseDb(hzOf(x), eq, param) + Settings.eqGain).coerceIn(0f, h)
            if (x == pad) curve.moveTo(x, y) else curve.lineTo(x, y)
            x += 2f * d
        }
        line.strokeWidth = 2.5f * d; line.color = EK.TEAL
        c.drawPath(curve, line)

        for (i in bands.indices) {
            if (i >= eq.size) break
            dot.color = if (i == selected) EK.GOLD else EK.BLUE_LIGHT
            c.drawCircle(xOf(bands[i].toDouble()), yOf(eq[i].toDouble()), (if (i == selected) 4.5f else 3f) * d, dot)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y; drawing = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drawing && (abs(e.x - downX) > slop || abs(e.y - downY) > slop)) {
                    drawing = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    onEditStart()
                    paint(downX, downY, downX, downY)
                }
                if (drawing) { paint(lastX, lastY, e.x, e.y); lastX = e.x; lastY = e.y }
            }
            MotionEvent.ACTION_UP -> {
                if (drawing) { drawing = false; onEditEnd() }
                else { selected = bandAt(e.x); invalidate(); onSelect() }
            }
            MotionEvent.ACTION_CANCEL -> if (drawing) { drawing = false; onEditEnd() }
        }
        return true
    }

    /** Sets every band between x0 and x1 to the gain on the line from (x0, y0) to (x1, y1). */
    private fun paint(x0: Float, y0: Float, x1: Float, y1: Float) {
        val eq = Settings.eq
        val a = bandAt(minOf(x0, x1)); val b = bandAt(maxOf(x0, x1))
        var changed = false
        for (i in a..b) {
            if (i >= eq.size) break
            val bx = xOf(AudioEngine.BANDS_HZ[i].toDouble())
            val t = if (x1 == x0) 1f else ((bx - x0) / (x1 - x0)).coerceIn(0f, 1f)
            val v = dbOf(y0 + (y1 - y0) * t)
            if (eq[i] != v) { eq[i] = v; changed = true }
        }
        if (changed) { invalidate(); onChanged() }
    }

    companion object {
        private const val MIN_HZ = 20.0
        private const val MAX_HZ = 20000.0
        private const val RANGE_DB = 12.0

        /** "+1.5 dB", "0 dB", "−3 dB". */
        fun dbLabel(db: Float): String {
            val r = (db * 10).roundToInt() / 10f
            val s = if (r % 1f == 0f) abs(r).toInt().toString() else abs(r).toString()
            return when { r > 0f -> "+$s dB"; r < 0f -> "\u2212$s dB"; else -> "0 dB" }
        }

        /** "63 Hz", "1 kHz", "12.5 kHz". */
        fun hzLabel(hz: Float): String {
            val v = if (hz >= 1000f) hz / 1000f else hz
            val r = (v * 10).roundToInt() / 10f
            val s = if (r % 1f == 0f) r.toInt().toString() else r.toString()
            return if (hz >= 1000f) "$s kHz" else "$s Hz"
        }
    }
}
