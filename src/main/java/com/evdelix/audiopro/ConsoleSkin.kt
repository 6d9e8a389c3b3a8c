package com.evdelix.audiopro

/**
 * The console skin a theme may carry: the case finish, the backdrop scene and the slot colours.
 */
class ConsoleSkin(
    val glass: Boolean,
    val case: String,     // wood species (ebony/walnut/rosewood/mahogany/cherry/maple) or alu/black/gold/copper
    val scene: Int,
    val floorTint: Int,
    val panel: Int,
    val panel2: Int,
    val lev: Int,
    val eq: Int,
    val met: Int,
    val pre: Int,
    val lis: Int,
    val out: Int,
    val lim: Int,
    val mk: Int,
    val comp: Int,
    val dotA: Int,
    val dotB: Int,
) {
    /** True for wood cases; alu, black, gold and copper are metal. */
    val wood: Boolean get() = case != "alu" && case != "black" && case != "gold" && case != "copper"
}
