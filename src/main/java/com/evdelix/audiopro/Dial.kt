/*
 * Draws a value dial and turns touch input into value changes. Every touch event goes first to a
 * GestureDetector, which only catches double-taps, and then to a TurnGesture, whose return value
 * decides whether the event is consumed. Each change goes through the value setter, which clamps
 * and quantizes the value, rebuilds the accessibility text and schedules a redraw. onDraw picks
 * one of two looks, fixed at construction: the knob look is handed to KnobPainter, and the ring
 * look is drawn here.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

// Round dial with a value arc from 12 o'clock and a centre readout; under a
// console skin it is drawn as a knob instead. Dragging changes the value in
// 0.25 dB steps, double-tap resets it to 0. onDone is called when a gesture
// ends, so the caller can persist once.
class Dial(
    context: Context,
    private val min: Float, private val max: Float,
    private val label: String,
    private val onChange: (Float) -> Unit,
    private val onDone: () -> Unit,
    private val color: Int = EK.GOLD,
) : View(context) {

    var value = 0f
        set(v) {
            // The value is clamped first and then rounded to the nearest quarter, so 3.13 becomes
            // 12.52, then 13, then 3.25.
            field = (v.coerceIn(min, max) * 4f).roundToInt() / 4f
            // The text is rebuilt on every assignment, so screen readers always announce the
            // current value.
            contentDescription = "$label ${fmt(field)} dB. Drag up or down to change, double-tap for 0."
            invalidate()
        }

    init {
        isClickable = true; isFocusable = true
        // Assigning here runs the setter, so contentDescription is set before any gesture happens.
        value = 0f
    }

    private var acc = 0f
    /**
     * The look is chosen once, because this is a val; a theme change later does not switch the
     * look of a dial that already exists.
     */
    private val knob: Boolean = EK.console != null
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The stroke width is 4 dp, converted to pixels.
        style = Paint.Style.STROKE; strokeWidth = 4f * context.resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; textSize = 12f * context.resources.displayMetrics.density; isFakeBoldText = true
    }
    private val box = RectF()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double-tap while the value is already 0 does nothing: no callbacks and no haptic
            // feedback.
            if (value != 0f) {
                value = 0f
                // onDone follows at once, because a double-tap is a complete gesture.
                onChange(0f); onDone()
                performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            }
            return true
        }
    })

    // Every 6 dp of accumulated drag moves the value one 0.25 dB step.
    private val turn = TurnGesture(this,
        onStart = { acc = 0f },
        onTurn = { px ->
            acc += px
            val step = 6f * resources.displayMetrics.density
            if (kotlin.math.abs(acc) >= step) {
                // toInt truncates toward zero, so both directions behave the same way. At density
                // 2 the step is 12 px; with acc at -30, n is -2, acc keeps -6 and the value drops
                // by 0.5.
                val n = (acc / step).toInt()
                acc -= n * step
                // At a bound, nv equals value. The drag is still used up from acc, but no callback
                // or tick fires.
                val nv = ((value + n * 0.25f).coerceIn(min, max) * 4f).roundToInt() / 4f
                // One haptic tick fires per change, even when n covers several steps.
                if (nv != value) { value = nv; onChange(nv); performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
            }
        },
        onEnd = { onDone() },
    )

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A disabled dial consumes nothing, so its events fall through to the parent.
        if (!isEnabled) return false
        // The detector's result is ignored; only the turn gesture decides whether the event is
        // consumed.
        gestures.onTouchEvent(e)
        return turn.onTouch(e)
    }

    override fun onDraw(c: Canvas) {
        val density = resources.displayMetrics.density
        if (knob) {
            val cx = width / 2f
            // The radius leaves a 16 dp strip at the bottom for the readout and a 2 dp margin, so
            // the knob sits against the top edge.
            val r = minOf(width / 2f, (height - 16f * density) / 2f) - 2f * density
            val cy = r + 2f * density
            val span = max - min
            // frac is the position within the range. With min -12 and max 12, a value of 6 gives
            // 0.75, and from gives 0.5. For a range that does not include 0, from is clamped to
            // one end.
            val frac = if (span > 0f) (value - min) / span else 0f
            val from = if (span > 0f) ((0f - min) / span).coerceIn(0f, 1f) else 0f
            KnobPainter.draw(c, cx, cy, r, frac, from, color, density, turn.turning)
            txt.textSize = 11f * density
            txt.color = if (value != 0f) EK.TEXT else EK.DIM
            // The baseline sits 3 dp above the bottom, inside the reserved strip.
            c.drawText(fmt(value), cx, height - 3f * density, txt)
            return
        }
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(width, height) / 2f - 4f * density
        fill.color = EK.CONTROL
        c.drawCircle(cx, cy, r, fill)
        box.set(cx - r, cy - r, cx + r, cy + r)
        ring.color = EK.CONTROL_STROKE
        // Canvas angles run clockwise from 3 o'clock, so the track starts at the lower left and
        // ends at the lower right.
        c.drawArc(box, 135f, 270f, false, ring)               // track, 270° sweep
        if (value != 0f) {
            ring.color = color
            val span = kotlin.math.max(kotlin.math.abs(min), kotlin.math.abs(max))
            // The arc is scaled by the larger bound. With bounds ±12, a value of 6 sweeps 67.5°
            // clockwise, and negative values sweep counter-clockwise, up to ±135° at the ends of
            // the track.
            c.drawArc(box, 270f, value / span * 135f, false, ring)  // from 12 o'clock
        }
        txt.color = if (value != 0f) EK.TEXT else EK.DIM
        // ascent is negative, so this offset centres the text vertically on cy.
        c.drawText(fmt(value), cx, cy - (txt.descent() + txt.ascent()) / 2f, txt)
    }

    private fun fmt(v: Float): String {
        // Whole numbers drop the ".0": 3.0 shows as "3", while 2.5 and 0.75 stay as they are.
        val s = if (v % 1f == 0f) v.toInt().toString() else v.toString()
        // Positive values get a plus sign, negative ones a typographic minus, and zero shows as
        // "0".
        return if (v > 0f) "+$s" else s.replace("-", "\u2212")
    }
}
