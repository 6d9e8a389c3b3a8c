/*
 * Reacts to a double tap by setting the shared swallow flag before running the action, then plays
 * a context-click haptic on v; returning true marks the tap consumed.
 */
package com.evdelix.audiopro

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

class DoubleTapListener(
    private val swallow: Ref.BooleanRef,
    private val action: () -> Unit,
    private val v: View
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        swallow.element = true
        action()
        v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        return true
    }
}
