package com.evdelix.audiopro

/** Compressor settings. */
data class Comp(
    val enabled: Boolean,
    val threshold: Float,
    val ratio: Float,
    val attack: Float,
    val release: Float,
    val knee: Float,
    val makeup: Float,
    val transient: Float,
)
