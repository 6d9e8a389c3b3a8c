/*
 * Turns raw touch events into a grab-then-turn gesture for a knob view. ACTION_DOWN arms the
 * gesture and posts a delayed grab; either that timer or a wide enough horizontal move calls
 * engage, which sets turning and calls onStart. While turning, each move passes the change since
 * the previous event to onTurn. UP or CANCEL clears the state, and if turning was set, it also
 * hands the drag back to the parent and calls onEnd.
 */
package com.evdelix.audiopro

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * "Grab and turn" for a knob. Once grabbed, either by holding past the tap timeout or by a
 * mostly-horizontal drag beyond touch slop, each move reports the summed pointer delta
 * (rightward plus upward motion) to [onTurn].
 */
class TurnGesture(
    private val view: View,
    private val onStart: () -> Unit,
    private val onTurn: (Float) -> Unit,
    private val onEnd: () -> Unit,
) {
    /** True only while we're actively turning — lets the caller suspend conflicting handlers. */
    var turning: Boolean = false
        private set

    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    private var armed = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Fires after the tap timeout only if the finger is still down and no drag has engaged yet, so
     * a held press grabs with a haptic tick.
     */
    private val grab = Runnable { if (armed && !turning) engage(withTick = true) }

    fun onTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                armed = true; turning = false
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                // Clears any pending grab first, so only one timer is ever queued per gesture.
                view.removeCallbacks(grab)
                view.postDelayed(grab, ViewConfiguration.getTapTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no preceding DOWN, or after UP, is consumed but ignored.
                if (!armed) return true
                if (!turning) {
                    val dx = e.x - downX; val dy = e.y - downY
                    // A touch-slop move that's more horizontal than vertical means a turn, not a
                    // tap — grab it. (Vertical drags are left to the parent.)
                    if (abs(dx) > slop && abs(dx) > abs(dy)) engage(withTick = false)
                }
                if (turning) {
                    // Accumulate the up-positive pointer delta (right+up = positive).
                    val totalDegDelta = (lastY - e.y) + (e.x - lastX)
                    onTurn(totalDegDelta)
                }
                // Updated on every move, even before engaging, so the first delta after a grab is
                // measured from the previous event and not from the down point.
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.removeCallbacks(grab)
                armed = false
                if (turning) {
                    turning = false
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    onEnd()
                    view.invalidate()
                }
            }
        }
        // Always claims the event so this view keeps receiving the rest of the gesture.
        return true
    }

    private fun engage(withTick: Boolean) {
        view.removeCallbacks(grab)
        turning = true
        view.parent?.requestDisallowInterceptTouchEvent(true)   // take the drag from a scroller
        if (withTick) view.performHapticFeedback(
            android.view.HapticFeedbackConstants.CLOCK_TICK)   // "grabbed"
        onStart()
        view.invalidate()
    }
}
