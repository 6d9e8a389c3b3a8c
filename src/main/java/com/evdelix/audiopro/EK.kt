/*
 * Holds the app-wide palette. Fixed colours are plain vals, while the theme colours are getters
 * that read Themes.current on every access, so callers always get the colours of the theme active
 * at that moment. Derived tones are blended with mix. The drawable builders read density to size
 * console corners and strokes, so density must be assigned before they are used, or they scale
 * with 1.
 */
package com.evdelix.audiopro

import android.graphics.drawable.GradientDrawable

// The shared color palette, resolved through the current theme.
object EK {
    // Static chrome. The theme-dependent colours below are read live.
    val LOGO = 0xFF3EE6C4.toInt()
    val NAME_START = 0xFF3EE8D0.toInt()
    val NAME_END = 0xFFFF6FA3.toInt()
    // Status tints. Literal on purpose.
    val GREEN = 0xFF3FBF5F.toInt()
    val GREEN_TEXT = 0xFF7EE3A2.toInt()
    val GREEN_STROKE = 0xFF3B7A55.toInt()
    val RED = 0xFFF44336.toInt()
    val RED_TEXT = 0xFFFF8A80.toInt()
    val PINK = 0xFFD63F8C.toInt()
    val GOLD = 0xFFFFCA28.toInt()   // default Dial accent

    /**
     * Defaults to 1 until it is assigned.
     */
    var density = 1f

    /**
     * Read on every access, never cached.
     */
    private val t get() = Themes.current   // the active theme's palette

    val BG get() = t.bg
    val CARD get() = t.card
    val CARD_STROKE get() = t.cardStroke
    val CONTROL get() = t.control
    val CONTROL_STROKE get() = t.controlStroke
    val TEXT get() = t.text
    val TEXT_SOFT get() = t.textSoft
    val DIM get() = t.dim
    val FAINT get() = t.faint

    val BLUE get() = t.accent
    val BLUE_LIGHT get() = t.accentLight
    // Selected pill / highlight tone (a whisper of the accent on surface).
    val SELECTED get() = selected(t.accent)
    // Brand accent and its tints.
    val TEAL get() = t.brand
    /**
     * This is 45% white blended over the brand colour.
     */
    val TEAL_LIGHT: Int get() = mix(0xFFFFFFFF.toInt(), t.brand, 0.45f)
    val TEAL_BG: Int get() = mix(t.brand, t.bg, 0.15f)
    val TEAL_STROKE: Int get() = mix(t.brand, t.bg, 0.45f)
    // Secondary accent.
    val PURPLE get() = t.sub

    // Derived surfaces (blends of layer colors, theme-correct in both schemes).
    val MONO_BG: Int get() = mix(t.card, t.bg, 0.6f)
    val DASHED: Int get() = mix(t.text, t.controlStroke, 0.15f)
    val NOTICE_BG: Int get() = mix(t.card, t.bg, 0.5f)
    val GRID: Int get() = mix(t.controlStroke, t.control, 0.45f)

    // Console skin of the current theme; null for a stock theme.
    val console get() = t.console

    /** Linear blend of two ARGB colors; t=1 -> a, t=0 -> b. */
    fun mix(a: Int, b: Int, t: Float): Int {
        // Takes the 8-bit channel at bit shift s.
        fun ch(c: Int, s: Int) = (c shr s) and 0xff
        // For example, with t = 0.45, channel values 255 and 0 give 114.75, which toInt truncates
        // to 114.
        fun lerp(s: Int): Int = (ch(a, s) * t + ch(b, s) * (1f - t)).toInt().coerceIn(0, 255)
        // Alpha is always forced to opaque, whatever the alpha of the inputs.
        return (0xFF shl 24) or (lerp(16) shl 16) or (lerp(8) shl 8) or lerp(0)
    }

    /** Per-module accent for a console skin; the plain accent otherwise. */
    fun module(key: String): Int {
        // Without a console skin, every key gets BLUE; with one, an unknown key falls to c.out.
        val c = console ?: return BLUE
        return when (key) {
            "mk" -> c.mk
            "eq" -> c.eq
            "comp" -> c.comp
            "lev" -> c.lev
            "lim" -> c.lim
            "pre" -> c.pre
            "lis" -> c.lis
            "met" -> c.met
            else -> c.out
        }
    }

    /** The control surface blended with [color], for selected/highlight tones. */
    fun selected(color: Int): Int =
        if (t.light) mix(color, t.control, 0.85f) else mix(color, t.control, if (t.console != null) 0.2f else 0.25f)

    /** Rounded-rect drawable with an optional (dashed) stroke; theme-correct at build time. */
    fun rounded(
        fill: Int, radius: Float, stroke: Int = 0, strokeWidth: Int = 0, dash: Float = 0f
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        // Console skins are more rectilinear than the stock rounding.
        cornerRadius = t.console?.let { minOf(radius, 4f * density) } ?: radius
        // No stroke is drawn unless strokeWidth is positive; a dash of 0 draws a solid line.
        if (strokeWidth > 0) setStroke(strokeWidth, stroke, dash, dash)
    }

    /** Top-to-bottom gradient panel for a console skin. Glass skins get a
     * hairline light edge, the others a thicker dark one. */
    fun panel(k: ConsoleSkin) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(k.panel, k.panel2)
    ).apply {
        if (k.glass) {
            // Glass skins always get a 1 px edge, whatever the density.
            setStroke(1, mix(0xFFFFFFFF.toInt(), k.panel, 0.10f))
        } else {
            // maxOf keeps the edge at least 1 px on very low densities; at density 2.625 the edge
            // is 5 px.
            setStroke(maxOf((2f * density).toInt(), 1), mix(0xFF000000.toInt(), k.panel, 0.65f))
        }
    }
}
