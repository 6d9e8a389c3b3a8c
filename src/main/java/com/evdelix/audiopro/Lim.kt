package com.evdelix.audiopro

/** Limiter settings. */
data class Lim(val enabled: Boolean, val ceiling: Float, val ratio: Float, val attack: Float, val release: Float, val knee: Float, val makeup: Float)
