package com.evdelix.audiopro

/** One rack-gear preset: level, EQ curve, dynamics and multiband settings. */
class Preset(
    val id: String,
    val label: String,
    val color: Int,
    val icon: String,
    val eq: FloatArray,     // band gains in dB
    val param: List<ParamBand>, // saved parametric-EQ config (filter type+freq+gain+Q)
    val comp: Comp,
    val lim: Lim,
    val trim: Float,
    val eqGain: Float = 0f, // parametric curve makeup gain
    val mb: MultiBand = MultiBand(), // multiband compressor: on + crossovers + per-zone gain
    val clipper: Float = 0.1f,   // high-band boost
)
