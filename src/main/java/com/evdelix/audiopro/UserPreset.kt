/*
 * Holds one saved user preset: its name, EQ curve, parametric bands, dynamics, trims and optional
 * stages.
 */
package com.evdelix.audiopro

data class UserPreset(
    val name: String,
    val eq: FloatArray,
    val param: List<ParamBand>,
    val comp: Comp, val lim: Lim,
    val trim: Float, val eqGain: Float = 0f,
    val makeup: Makeup? = null, val mb: MultiBand? = null, val clipper: Float? = null,
)
