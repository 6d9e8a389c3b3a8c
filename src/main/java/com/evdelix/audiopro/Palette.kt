/*
 * Holds the set of colours the UI paints with and two factories that fill it. fromCss converts
 * web-theme hex Longs to signed ARGB Ints and derives the border, lighter-accent and text tiers by
 * EK.mix of base pairs. console builds a ConsoleSkin from panel colours and a glass flag, then
 * derives the ordinary fields from the same values so normal screens match the deck.
 */
package com.evdelix.audiopro

/** A single coordinated set of colors. Every name + accent used on screen. */
class Palette(
    val id: String, val name: String,
    val bg: Int,           // page background
    val card: Int,         // solid "ink" fill
    val cardStroke: Int,   // card border
    val control: Int,      // control surface (track / inactive chip)
    val controlStroke: Int,// control border
    val brand: Int,        // deep accent / brand text
    val sub: Int,          // lighter brand
    val accent: Int,       // primary accent
    val accentLight: Int,  // accent, lighter
    val text: Int,         // primary text
    val textSoft: Int,     // body text
    val dim: Int,          // secondary text
    val faint: Int,        // tertiary / hints
    val group: String = "",// grouping header (empty = top-level)
    val light: Boolean = false, // light surface
    val console: ConsoleSkin? = null, // non-null for console themes
) {
    companion object {
        // CSS hex is 0xAARRGGBB (alpha first). Kotlin holds colors as a signed
        // ARGB Int, so convert via toInt().
        private fun c(v: Long): Int = v.toInt()
        /** Build a palette from web CSS-theme values. `dim` is optional; when
         *  absent it's derived by blending the text toward the surface. */
        fun fromCss(
            id: String, name: String,
            bg: Long, surface: Long, border: Long, canvas: Long,
            accent: Long, brand: Long, brandL: Long, text: Long = 0xFFE6E8F2,
            dim: Long? = null, group: String = "", light: Boolean = false,
        ): Palette {
            // textSoft, dim and faint all mix this same text/surface pair, with weights 0.9, 0.65
            // and 0.5 giving three graded tiers; a caller-supplied dim replaces only the middle
            // one.
            val t = c(text); val s = c(surface)
            return Palette(
                id, name,
                bg = c(bg),
                card = s,
                cardStroke = EK.mix(c(border), s, 0.6f),
                control = c(canvas),
                controlStroke = c(border),
                brand = c(brand), sub = c(brandL),
                accent = c(accent), accentLight = EK.mix(c(0xFFFFFFFF), c(accent), 0.20f),
                text = t, textSoft = EK.mix(t, s, 0.9f),
                dim = if (dim != null) c(dim) else EK.mix(t, s, 0.65f),
                faint = EK.mix(t, s, 0.50f),
                group = group, light = light,
            )
        }

        /** Console-deck theme: builds the ConsoleSkin from the panel colours and
         *  colours the normal UI to match. */
        fun console(
            id: String, name: String, glass: Boolean, case: String, scene: Int, floorTint: Long,
            panel: Long, panel2: Long, dotA: Long, dotB: Long,
        ): Palette {
            // panel2 is read only for bg and control, and only when glass is false.
            val pn = c(panel); val pn2 = c(panel2)
            // W and K are the mix endpoints for the derived strokes, bg and control.
            val W = 0xFFFFFFFF.toInt(); val K = 0xFF000000.toInt()
            // Each of these picks between two fixed values by glass, so console themes otherwise
            // differ only in the arguments passed in.
            val txt = c(if (glass) 0xFFE1EEF9 else 0xFFE2E6EA)
            val dim = c(if (glass) 0xFF9DB4CB else 0xFF8E969E)
            val accent = c(if (glass) 0xFF4DE3D6 else 0xFF4FD1C5)
            val lev = c(if (glass) 0xFF5EE6A0 else 0xFF5FD16F)
            val out = c(if (glass) 0xFF6FB7FF else 0xFF6AA7FF)
            val amber = c(0xFFFFB347)
            // Arguments are positional and lev, out and amber each fill several slots, so this
            // list must track ConsoleSkin's constructor order.
            val console = ConsoleSkin(
                glass, case, scene, c(floorTint),
                pn, pn2,
                lev, amber, out, c(0xFFFF8AD8),
                lev, out, amber, amber,
                c(if (glass) 0xFFFF5D6C else 0xFFFF5A5F),
                c(dotA), c(dotB),
            )
            // The palette's brand is the local accent while its accent is out; glass themes take
            // bg, control and controlStroke from fixed values instead of mixing.
            return Palette(
                id, name,
                bg = if (glass) c(0xFF0B121A) else EK.mix(K, pn2, 0.45f),
                card = pn,
                cardStroke = EK.mix(W, pn, 0.10f),
                control = if (glass) c(0xFF0D1620) else EK.mix(K, pn2, 0.38f),
                controlStroke = if (glass) c(0xFF2B4560) else EK.mix(W, pn, 0.20f),
                brand = accent, sub = dim,
                accent = out, accentLight = EK.mix(W, out, 0.20f),
                text = txt, textSoft = EK.mix(txt, pn, 0.9f),
                dim = dim, faint = EK.mix(dim, pn, 0.8f),
                group = "Console", console = console,
            )
        }
    }
}
