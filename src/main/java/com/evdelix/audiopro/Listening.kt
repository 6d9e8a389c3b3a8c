/*
 * Resolves a listening preset by key, scales its filter gains by Settings.listenStrength, and
 * predicts the resulting response. filters reads the strength on every call, so compensationDb and
 * responseDb always follow the current setting. responseDb calls compensationDb, which repeats the
 * 48-point sweep for every frequency asked. An unknown or null key, or the filterless studio
 * preset, gives an empty list and a flat 0 dB.
 */
package com.evdelix.audiopro

/**
 * Listening-device compensation presets. Each option is a small set of relative filters; their gains are
 * scaled by the user's strength, and compensationDb adds a common level so the curve's mean power gain is
 * cancelled (within ±3 dB).
 */
object Listening {

    /** Selectable strengths of the selected option (gain multiplier to label, 0.5 subtle … 2 strong). */
    val STRENGTHS = listOf(0.5f to "Subtle", 1f to "Normal", 2f to "Strong")

    /**
     * Matching uses exact float equality, so a stored strength other than 0.5, 1 or 2 is labelled
     * Normal.
     */
    fun strengthLabel(v: Float = Settings.listenStrength) = STRENGTHS.firstOrNull { it.first == v }?.second ?: "Normal"

    class Option(val key: String, val label: String, val longLabel: String, val filters: List<ParamBand>)

    /**
     * Highpass bands carry 0 dB gain, so strength scaling leaves them unchanged.
     */
    val OPTIONS: List<Option> = listOf(
        Option("earbuds", "Earbuds", "Earbuds",
            listOf(ParamBand("lowshelf", 105f, 3.0f, 0.7f), ParamBand("peaking", 6500f, -2.0f, 2.0f),
                   ParamBand("highshelf", 10000f, 1.0f, 0.7f))),
        Option("closed", "Closed-back", "Closed-back headphones",
            listOf(ParamBand("peaking", 250f, -1.5f, 0.9f), ParamBand("highshelf", 9000f, 1.0f, 0.7f))),
        Option("open", "Open-back", "Open-back headphones",
            listOf(ParamBand("lowshelf", 90f, 2.0f, 0.7f), ParamBand("highshelf", 10000f, 0.5f, 0.7f))),
        Option("bone", "Bone conduction", "Bone conduction",
            listOf(ParamBand("highpass", 100f, 0f, 0.707f), ParamBand("lowshelf", 300f, 3.0f, 0.7f),
                   ParamBand("highshelf", 8000f, 2.0f, 0.7f))),
        Option("car", "Car", "Car audio",
            listOf(ParamBand("lowshelf", 120f, 1.0f, 0.7f), ParamBand("peaking", 350f, -1.5f, 1.0f),
                   ParamBand("peaking", 2200f, 1.0f, 0.8f))),
        Option("home", "Theater", "Home theater",
            listOf(ParamBand("lowshelf", 80f, 1.5f, 0.7f), ParamBand("peaking", 3000f, -1.5f, 0.9f),
                   ParamBand("highshelf", 10000f, 0.5f, 0.7f))),
        Option("studio", "Studio", "Studio monitors", emptyList()),
        Option("hifi", "Hi-Fi", "Hi-Fi",
            listOf(ParamBand("highpass", 25f, 0f, 0.707f), ParamBand("peaking", 3800f, -1.0f, 1.0f)))
    )

    fun find(key: String?) = OPTIONS.firstOrNull { it.key == key }

    /** Filters of the option with each gain scaled by the listening strength. */
    fun filters(key: String?): List<ParamBand> {
        val k = Settings.listenStrength
        val base = find(key)?.filters ?: emptyList()
        // At strength 1 the original bands are returned; otherwise copies with scaled gain are
        // made. For example, earbuds' 3 dB low shelf becomes 6 dB at Strong and 1.5 dB at Subtle.
        return base.map { if (k == 1f) it else it.copy(gain = it.gain * k) }
    }

    /** Common level that cancels the filters' mean power gain, clamped to ±3 dB. */
    fun compensationDb(key: String?): Double {
        val f = filters(key)
        if (f.isEmpty()) return 0.0
        var mean = 0.0
        for (i in 0 until 48) { // 48 points, log-spaced 40–16000 Hz
            // i = 0 gives 40 Hz and i = 47 gives 40 × 400 = 16000 Hz.
            val hz = 40.0 * Math.pow(400.0, i / 47.0)
            var db = 0.0
            for (b in f) db += EqMath.biquadDb(b.type, b.freq, b.gain, b.q, hz)
            // Averages linear power rather than dB, so boosts weigh more than equal cuts.
            mean += Math.pow(10.0, db / 10.0)
        }
        // For example, a mean power ratio of 2 gives about −3.01 dB, which is clamped to −3.
        return (-10.0 * Math.log10(mean / 48.0)).coerceIn(-3.0, 3.0)
    }

    /** Predicted response (dB) at one frequency, including the compensation level. */
    fun responseDb(key: String?, hz: Double): Double {
        val f = filters(key)
        if (f.isEmpty()) return 0.0
        var db = compensationDb(key)
        for (b in f) db += EqMath.biquadDb(b.type, b.freq, b.gain, b.q, hz)
        return db
    }
}
