package com.evdelix.audiopro

/**
 * Describes one makeup EQ control: its label, value range, how to read and write the value
 * on a [Makeup], how to show its frequency, and an optional step to the next frequency.
 */
class AdvancedActivitySpec(
    val label: String,
    val min: Float,
    val max: Float,
    val get: (Makeup) -> Float,
    val set: (Makeup, Float) -> Makeup,
    val freq: (Makeup) -> String,
    val nextFreq: ((Makeup) -> Makeup)?,
)
