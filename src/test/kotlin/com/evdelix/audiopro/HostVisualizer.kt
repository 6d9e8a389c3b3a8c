/*
 * The host's part of the Visualizer that Robolectric leaves out: a device reports its capture size
 * range (Probe asks for its largest); the rest is Robolectric's ShadowVisualizer. Registered for
 * every test and the start in robolectric.properties.
 */
package com.evdelix.audiopro

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class HostVisualizer : ShadowVisualizer() {
    companion object {
        @JvmStatic @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)
    }
}
