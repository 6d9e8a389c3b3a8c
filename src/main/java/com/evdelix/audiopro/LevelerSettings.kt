package com.evdelix.audiopro

/** Leveler settings, read per tick. density is 0..1 → maxBoost ∈ [3, 6] dB. */
data class LevelerSettings(
    val on: Boolean = true,
    /** Target level (LUFS). */
    val target: Double = -14.0,
    /** Added to [target]. */
    val densityPush: Double = 0.0,
    /** 0–1; the max boost ceiling = 3 + 3*density dB. */
    val density: Double = 0.0,
    /** Allowed drift around the locked gain in dB (clamped to 0..2); 0 holds the locked gain. */
    val range: Double = 0.0,
    /** Index into LevelerConfig.SPEEDS (clamped to 0..2). */
    val speed: Int = 0,
    /** When true and a gain has been stamped, the meter holds the current gain. */
    val hissFrozen: Boolean = false
)
