package com.evdelix.audiopro

/** One fully-parametric EQ band: filter type + frequency + gain + Q. */
data class ParamBand(
    val type: String,
    val freq: Float,     // Hz
    val gain: Float,     // dB
    val q: Float,
)
