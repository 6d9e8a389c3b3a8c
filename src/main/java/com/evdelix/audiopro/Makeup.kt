package com.evdelix.audiopro

/** Make-up EQ settings; MakeupEq turns them into the band list. */
data class Makeup(
    val lb: Float = 0f,  // low-shelf boost, dB (used within 0–10)
    val la: Float = 0f,  // low attenuation at 3 × the low frequency, dB (used within 0–10)
    val md: Float = 0f,  // mid bell gain, dB (used within ±10)
    val pr: Float = 0f,  // presence bell gain, dB (used within ±10)
    val ai: Float = 0f,  // air gain, dB (used within ±10)
    /** Frequency-preset index per control (tuning lives in MakeupEq): low 30/60/100 · mid 360/700/1.6k ·
     *  presence 3.2/4.8k · air 10/12/16k. */
    val lbF: Int = 1,
    val mdF: Int = 1,
    val prF: Int = 0,
    val aiF: Int = 1,
    /** Level matcher: apply MakeupEq.autoLevelDb to the response. */
    val auto: Boolean = true
) { val isFlat get() = lb == 0f && la == 0f && md == 0f && pr == 0f && ai == 0f }
