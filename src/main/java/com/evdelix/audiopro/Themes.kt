/*
 * Holds the fixed list of selectable palettes and which one is live. Callers switch by id through
 * set and read the result from current. Nothing here notifies views, so code that draws with
 * current has to be refreshed after calling set.
 */
package com.evdelix.audiopro

/** The built-in themes and the current selection. */
object Themes {
    /**
     * Order matters: index 0 is both the start value of current and the fallback in set, so moving
     * another entry to the front changes the default. Entries come from three builders: the plain
     * Palette constructor with Int arguments, and Palette.fromCss and Palette.console with Long
     * arguments. Kotlin needs Long for literals above Int.MAX_VALUE. Ids must stay unique, because
     * set returns the first match and a later duplicate could never be picked.
     */
    val ALL: List<Palette> = listOf(
        Palette("classic", "Classic", 0xFF1C1D30.toInt(), 0xFF262842.toInt(), 0xFF33365A.toInt(), 0xFF1F2036.toInt(), 0xFF3A3D5E.toInt(), 0xFF3EE6C4.toInt(), 0xFFC48BFF.toInt(), 0xFF4EA8FF.toInt(), 0xFF6DB6FF.toInt(), 0xFFE6E8F2.toInt(), 0xFFD5D8EA.toInt(), 0xFFA3A7C4.toInt(), 0xFF8D91B0.toInt()),
        Palette.fromCss("green", "Console Green", 0xFF1E2823, 0xFF26332C, 0xFF3A4B41, 0xFF18201C, 0xFF7BD88F, 0xFF3DDC84, 0xFF8CF0B3),
        Palette.fromCss("violet", "Midnight Violet", 0xFF231F33, 0xFF2D2842, 0xFF453E63, 0xFF1D1A2B, 0xFFB39DDB, 0xFF9575CD, 0xFFC9B8F0),
        Palette.fromCss("lime", "Black and Chartreuse", 0xFF1C1C1E, 0xFF262628, 0xFF3C3C40, 0xFF161618, 0xFFD4E157, 0xFFC6D84A, 0xFFDCE775),
        Palette.fromCss("steel", "Steel and Ice", 0xFF1D252D, 0xFF27323C, 0xFF3D4D5D, 0xFF182027, 0xFFA8E6FF, 0xFF5EC8F2, 0xFF9ADCF8),
        Palette.fromCss("neon", "Neon Rain", 0xFF070816, 0xFF0C0F28, 0xFF2A3790, 0xFF05060F, 0xFFFF4FD8, 0xFF00E5FF, 0xFF6FF3FF, 0xFFE9F4FF, 0xFFB4C6EA, "Cyberpunk"),
        Palette.fromCss("grid", "Night Grid", 0xFF0A0614, 0xFF120924, 0xFF5A1F8F, 0xFF07040F, 0xFF05D9E8, 0xFFFF2A6D, 0xFFFF7AA5, 0xFFF3E9FF, 0xFFD2C0F2, "Cyberpunk"),
        Palette.fromCss("hazard", "Hazard Yellow", 0xFF0B0B0B, 0xFF12120E, 0xFF4A4720, 0xFF070707, 0xFF00F0FF, 0xFFFCEE0A, 0xFFFFF35C, 0xFFF4F1D8, 0xFFD6D2AC, "Cyberpunk"),
        Palette.fromCss("stream", "Data Stream", 0xFF0A0716, 0xFF0E0A20, 0xFF43309A, 0xFF070512, 0xFF39FF88, 0xFF8A5CFF, 0xFFB99DFF, 0xFFEFEAFF, 0xFFC3B8EE, "Cyberpunk"),
        Palette.fromCss("crimson", "Crimson Circuit", 0xFF0C0709, 0xFF160A0E, 0xFF6A1F2E, 0xFF080406, 0xFF9BE8FF, 0xFFFF2E4D, 0xFFFF7A8E, 0xFFFBEFF1, 0xFFDBBFC5, "Cyberpunk"),
        Palette.fromCss("w-amber", "Amber Deck", 0xFF0D0B09, 0xFF1C1813, 0xFF4A3A22, 0xFF140D03, 0xFFFFB02E, 0xFFFFB02E, 0xFFFFC766, 0xFFF0DCB8, 0xFFBBA67C, "Retro player styles"),
        Palette.fromCss("w-carbon", "Carbon Red", 0xFF0B0B0D, 0xFF141417, 0xFF3A3A40, 0xFF150606, 0xFFFF3B3B, 0xFFFF3B3B, 0xFFFF7A7A, 0xFFECECF0, 0xFFAEAEB8, "Retro player styles"),
        Palette.fromCss("w-raincalm", "Green Rain", 0xFF000000, 0xFF141B14, 0xFF4C5B4C, 0xFF000A03, 0xFF3DFF7A, 0xFF3DFF7A, 0xFF8DFFAE, 0xFFD6F5D6, 0xFF98C898, "Retro player styles"),
        Palette.fromCss("w-desk", "Desktop Grey", 0xFFC0C0C0, 0xFFC0C0C0, 0xFF808080, 0xFFFFFFFF, 0xFF000080, 0xFF000080, 0xFF000080, 0xFF000000, 0xFF303030, "Retro player styles", true),
        Palette.fromCss("w-line", "Spectrum Line", 0xFF1B1B1B, 0xFF232323, 0xFF363636, 0xFF161616, 0xFFE04BD0, 0xFFE04BD0, 0xFFFF7AE6, 0xFFE8E8E8, 0xFFA8A8A8, "Retro player styles"),
        Palette.console("gc-glass", "Glass Console", true, "alu", -1, 0xFF05080C, 0xFF1B2836, 0xFF141F2A, 0xFF1B2836, 0xFF4DE3D6),
        Palette.console("gc-black", "Black Console", false, "alu", 0, 0xFF131518, 0xFF181B20, 0xFF111317, 0xFF181B20, 0xFFC3CAD1),
        Palette.console("gc-midnight", "Midnight", false, "black", 1, 0xFF0A0E18, 0xFF181B20, 0xFF111317, 0xFF0A0E18, 0xFF6E8CD8),
        Palette.console("gc-walnut", "Walnut Lounge", false, "walnut", 2, 0xFF1E120A, 0xFF181B20, 0xFF111317, 0xFF181B20, 0xFF8A5E3A),
        Palette.console("gc-harbour", "Harbour Dusk", false, "oak", 3, 0xFF281E28, 0xFF121C37, 0xFF0B142E, 0xFF121C37, 0xFFD8B48C),
        Palette.console("gc-ember", "Ember", false, "rosewood", 4, 0xFF320C08, 0xFF3A1419, 0xFF330C10, 0xFF3A1419, 0xFFFF7A3C),
        Palette.console("gc-smoke", "Smoke", false, "ebony", 5, 0xFF121316, 0xFF2C2E33, 0xFF25262A, 0xFF2C2E33, 0xFF9AA0A8),
        Palette.console("gc-aurora", "Aurora", false, "maple", 6, 0xFF061816, 0xFF122E23, 0xFF0B261A, 0xFF122E23, 0xFF4FE0A0),
        Palette.console("gc-lagoon", "Lagoon", false, "cherry", 7, 0xFF02161E, 0xFF0C2E35, 0xFF05262C, 0xFF0C2E35, 0xFF28C8D2),
        Palette.console("gc-nebula", "Nebula", false, "mahogany", 8, 0xFF10081E, 0xFF281837, 0xFF21102E, 0xFF281837, 0xFFC05AE6),
        Palette.console("gc-gold", "Gold Room", false, "gold", 9, 0xFF24160A, 0xFF30221B, 0xFF291A12, 0xFF30221B, 0xFFECCE9A),
        Palette.console("gc-bluehour", "Blue Hour", false, "copper", 10, 0xFF141A2C, 0xFF222E43, 0xFF1B263A, 0xFF222E43, 0xFFE28E64),
    )

    /** Live selection; an unknown id falls back to the first theme. */
    var current: Palette = ALL[0]
        /**
         * Only set can assign it, so current is always an element of ALL.
         */
        private set

    /**
     * Does a linear search over ALL on each call. An empty or unknown id never throws but yields
     * ALL[0]: set("violet") picks the third entry, while set("blue") picks "classic". Renaming an
     * id therefore makes calls with the old id quietly land on the first theme.
     */
    fun set(id: String) {
        current = ALL.firstOrNull { it.id == id } ?: ALL[0]
    }
}
