/*
 * Collects icon shapes as SVG path "d" strings in compile-time constants. Several strings hold
 * more than one subpath, each begun by its own M command, so a single constant can describe
 * separate strokes.
 */
package com.evdelix.audiopro

object Icons {
    // SVG path "d" strings.

    const val POWER = "M12 3v8 M6.3 6.8a8 8 0 1 0 11.4 0"

    const val HEART = "M12 21s-7-4.5-9.3-9.2C1.2 8.6 3 5 6.4 5c2 0 3.4 1.1 4.1 2.3L12 9l1.5-1.7C14.2 6.1 15.6 5 17.6 5 21 5 22.8 8.6 21.3 11.8 19 16.5 12 21 12 21z"

    const val PALETTE = "M12 3a9 9 0 0 0 0 18c1 0 1.6-0.7 1.6-1.5 0-0.4-0.2-0.8-0.4-1.1-0.3-0.3-0.4-0.7-0.4-1.1 0-0.9 0.7-1.6 1.6-1.6H16a5 5 0 0 0 5-5c0-4.3-4-7.7-9-7.7z M7.5 11h0.01 M10 7h0.01 M14.5 7h0.01"

    const val LICENSE = "M12 3l8 3v6c0 4.5-3.2 7.8-8 9-4.8-1.2-8-4.5-8-9V6z M8.5 12l2.5 2.5 4.5-5"

    const val HELP = "M2.5 12a9.5 9.5 0 1 0 19 0a9.5 9.5 0 1 0-19 0 M9.2 9.3a2.9 2.9 0 1 1 4.4 2.5c-0.9 0.6-1.6 1.1-1.6 2.2 M12 17.3v0.1"

    const val CHEVRON = "M9 6l6 6-6 6"

    const val RESET = "M3 12a9 9 0 1 0 3-6.7L3 8 M3 3v5h5"
}
