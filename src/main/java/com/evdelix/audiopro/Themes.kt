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
        Palette("classic", "Classic", -14934736, -14276542, -13420966, -14737354, -12960418, -12654908, -3896321, -11622145, -9586945, -1644302, -2762518, -6051900, -7499344),
        Palette.fromCss("green", "Console Green", 4280166435L, 4280693548L, 4282010433L, 4279771164L, 4286306447L, 4282244228L, 4287426739L),
        Palette.fromCss("violet", "Midnight Violet", 4280491827L, 4281149506L, 4282728035L, 4280097323L, 4289961435L, 4287985101L, 4291410160L),
        Palette.fromCss("lime", "Black and Chartreuse", 4280032286L, 4280690216L, 4282137664L, 4279637528L, 4292141399L, 4291221578L, 4292667253L),
        Palette.fromCss("steel", "Steel and Ice", 4280100141L, 4280758844L, 4282207581L, 4279771175L, 4289259263L, 4284401906L, 4288339192L),
        Palette.fromCss("neon", "Neon Rain", 4278650902L, 4278980392L, 4280956816L, 4278519311L, 4294922200L, 4278248959L, 4285527039L, 4293522687L, 4290037482L, "Cyberpunk"),
        Palette.fromCss("grid", "Night Grid", 4278846996L, 4279372068L, 4284096399L, 4278649871L, 4278573544L, 4294912621L, 4294933157L, 4294175231L, 4292002034L, "Cyberpunk"),
        Palette.fromCss("hazard", "Hazard Yellow", 4278913803L, 4279374350L, 4283057952L, 4278650631L, 4278251775L, 4294766090L, 4294964060L, 4294242776L, 4292268716L, "Cyberpunk"),
        Palette.fromCss("stream", "Data Stream", 4278847254L, 4279110176L, 4282593434L, 4278650130L, 4281991048L, 4287257855L, 4290354687L, 4293913343L, 4291016942L, "Cyberpunk"),
        Palette.fromCss("crimson", "Crimson Circuit", 4278978313L, 4279634446L, 4285144878L, 4278715398L, 4288407807L, 4294913613L, 4294933134L, 4294701041L, 4292591557L, "Cyberpunk"),
        Palette.fromCss("w-amber", "Amber Deck", 4279044873L, 4280031251L, 4283054626L, 4279504131L, 4294946862L, 4294946862L, 4294952806L, 4293975224L, 4290487932L, "Retro player styles"),
        Palette.fromCss("w-carbon", "Carbon Red", 4278913805L, 4279505943L, 4282006080L, 4279567878L, 4294916923L, 4294916923L, 4294933114L, 4293717232L, 4289638072L, "Retro player styles"),
        Palette.fromCss("w-raincalm", "Green Rain", 4278190080L, 4279507732L, 4283194188L, 4278192643L, 4282253178L, 4282253178L, 4287496110L, 4292277718L, 4288202904L, "Retro player styles"),
        Palette.fromCss("w-desk", "Desktop Grey", 4290822336L, 4290822336L, 4286611584L, 4294967295L, 4278190208L, 4278190208L, 4278190208L, 4278190080L, 4281348144L, "Retro player styles", true),
        Palette.fromCss("w-line", "Spectrum Line", 4279966491L, 4280492835L, 4281742902L, 4279637526L, 4292889552L, 4292889552L, 4294933222L, 4293454056L, 4289243304L, "Retro player styles"),
        Palette.console("gc-glass", "Glass Console", true, "alu", -1, 4278519820L, 4279969846L, 4279508778L, 4279969846L, 4283294678L),
        Palette.console("gc-black", "Black Console", false, "alu", 0, 4279440664L, 4279769888L, 4279309079L, 4279769888L, 4291021521L),
        Palette.console("gc-midnight", "Midnight", false, "black", 1, 4278849048L, 4279769888L, 4279309079L, 4278849048L, 4285435096L),
        Palette.console("gc-walnut", "Walnut Lounge", false, "walnut", 2, 4280160778L, 4279769888L, 4279309079L, 4279769888L, 4287258170L),
        Palette.console("gc-harbour", "Harbour Dusk", false, "oak", 3, 4280819240L, 4279376951L, 4278916142L, 4279376951L, 4292392076L),
        Palette.console("gc-ember", "Ember", false, "rosewood", 4, 4281469960L, 4281996313L, 4281535504L, 4281996313L, 4294933052L),
        Palette.console("gc-smoke", "Smoke", false, "ebony", 5, 4279374614L, 4281085491L, 4280624682L, 4281085491L, 4288323752L),
        Palette.console("gc-aurora", "Aurora", false, "maple", 6, 4278589462L, 4279381539L, 4278920730L, 4279381539L, 4283424928L),
        Palette.console("gc-lagoon", "Lagoon", false, "cherry", 7, 4278326814L, 4278988341L, 4278527532L, 4278988341L, 4280862930L),
        Palette.console("gc-nebula", "Nebula", false, "mahogany", 8, 4279240734L, 4280817719L, 4280356910L, 4280817719L, 4290796262L),
        Palette.console("gc-gold", "Gold Room", false, "gold", 9, 4280555018L, 4281344539L, 4280883730L, 4281344539L, 4293709466L),
        Palette.console("gc-bluehour", "Blue Hour", false, "copper", 10, 4279507500L, 4280430147L, 4279969338L, 4280430147L, 4293037668L),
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
