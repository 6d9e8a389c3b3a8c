package com.evdelix.audiopro

/** Multiband compression: three compression zones with user-set crossover
 *  frequencies. Each zone gets its own gain. `on` is the master enable. */
data class MultiBand(
    val on: Boolean = false,
    val x1: Int = 1, val x2: Int = 1,          // low/split and split/high crossovers
    val lo: Float = 0f, val md: Float = 0f, val hi: Float = 0f, // per-zone gain trim
)
