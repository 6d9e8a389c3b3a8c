package com.evdelix.audiopro

import kotlin.math.log10

// Loudness of a mean-square value, LUFS = -0.691 + 10·log10(ms).
fun lufsOf(ms: Double): Double = -0.691 + 10 * log10(1e-12 + ms)
