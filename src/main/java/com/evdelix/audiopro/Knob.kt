/*
 * Turns a SeekBar into a round knob drawn by KnobPainter. Input comes from a relative drag through
 * TurnGesture and from a double-tap reset through GestureDetector. The base SeekBar always reports
 * to inner, which redraws and forwards to the client listener, and inner marks turns and resets as
 * user changes. The public listener setter only stores the client, so the init wiring must stay in
 * place.
 */
package com.evdelix.audiopro

import android.content.Context
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.abs
import kotlin.math.roundToInt

class Knob(context: Context, private val sizeDp: Int, private val color: Int, private val bipolar: Boolean) : SeekBar(context) {
    private val density = resources.displayMetrics.density
    /**
     * Set true only around the double-tap reset assignment.
     */
    private var byUser = false
    private var listener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * While null, a double tap is not consumed and nothing resets.
     */
    var resetTo: Int? = null
    /**
     * acc holds drag pixels not yet worth a full step, and sinceTick counts distance since the
     * last haptic tick. Both are cleared when a turn starts.
     */
    private var acc = 0f
    private var sinceTick = 0f

    private val inner = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
            invalidate() // live pointer for every progress source (drag, turn, keyboard)
            listener?.onProgressChanged(sb, p, fromUser || byUser || turn.turning)
        }
        override fun onStartTrackingTouch(sb: SeekBar) { listener?.onStartTrackingTouch(sb) }
        override fun onStopTrackingTouch(sb: SeekBar) { listener?.onStopTrackingTouch(sb) }
    }

    /**
     * The first handler starts a turn, the second receives pixel movement, and the third ends the
     * turn.
     */
    private val turn = TurnGesture(this, {
        acc = 0f; sinceTick = 0f
        listener?.onStartTrackingTouch(this)
    }, { px -> turnBy(px) }, {
        listener?.onStopTrackingTouch(this)
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val r = resetTo ?: return false
            // A tap at the reset value does nothing, but it still returns true so the tap is
            // consumed.
            if (progress != r) {
                listener?.onStartTrackingTouch(this@Knob)
                // Setting progress fires inner at once, so byUser must already be true to report
                // this as a user change.
                byUser = true; progress = r; byUser = false
                listener?.onStopTrackingTouch(this@Knob)
                performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            }
            return true
        }
    })

    init {
        // With no background and no padding, onDraw owns the whole square.
        background = null; setPadding(0, 0, 0, 0); isClickable = true; isFocusable = true
        super.setOnSeekBarChangeListener(inner)
    }

    /**
     * Clients are wrapped rather than installed, so inner keeps receiving SeekBar callbacks.
     */
    override fun setOnSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener?) { listener = l }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure specs are ignored, so the view is always a square of sizeDp.
        val s = (sizeDp * density).roundToInt()
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        val m = max
        val frac = if (m > 0) progress.toFloat() / m else 0f
        KnobPainter.draw(canvas, width / 2f, height / 2f, minOf(width, height) / 2f,
            frac, if (bipolar) 0.5f else 0f, color, density, turn.turning)
    }

    /** Relative spin: ~200 dp for the full range, with accumulator for sub-unit motion. */
    private fun turnBy(px: Float) {
        val m = max
        if (m <= 0) return
        acc += px; sinceTick += abs(px)
        // Example: with density 2 and max 100, stepPx is 4. An acc of 10 gives n = 2 and leaves 2
        // behind, and an acc of -10 gives n = -2 because toInt truncates toward zero.
        val stepPx = 200f * density / m
        if (abs(acc) < stepPx) return
        val n = (acc / stepPx).toInt()
        acc -= n * stepPx
        val np = (progress + n).coerceIn(0, m)
        if (np != progress) {
            progress = np
            // Ticks fire at most once per 9 dp of motion, which is 18 px at density 2.
            if (sinceTick >= 9f * density) {
                sinceTick = 0f
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // Only the round face responds: the square view's corners stay
            // inert so a slightly-off press can't grab and turn the knob.
            val dx = e.x - width / 2f
            val dy = e.y - height / 2f
            // Example: a 96 px view at density 2 accepts presses within 48 + 8 = 56 px of the
            // centre.
            val reach = minOf(width, height) / 2f + 4f * density
            if (dx * dx + dy * dy > reach * reach) return false
        }
        // Both detectors see every event, but only the turn result decides whether the event is
        // consumed.
        gestures.onTouchEvent(e)
        return turn.onTouch(e)
    }
}
