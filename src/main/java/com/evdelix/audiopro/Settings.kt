/*
 * Holds the app's whole audio state in one singleton and stores it as a single JSON string in
 * SharedPreferences. load must run first. It binds the preferences and parses the stored JSON
 * through fromJson. For older schema versions it then runs migrate; when nothing is stored or
 * parsing throws, it seeds defaults instead. Finally it applies the theme and writes the state
 * back. The preset methods copy a built-in or user preset into the live fields and set
 * activePreset and edited, which soundLabel and revertToPreset read later. save turns everything
 * into JSON through toJson and does nothing until load has set prefs.
 */
package com.evdelix.audiopro

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Settings {
    private const val PREFS = "even_keel"
    private const val KEY = "state_v1"
    /**
     * Fixes the length of the graphic EQ. Stored eq arrays shorter than this are padded with 0,
     * and extra entries are ignored.
     */
    private const val EQ_COUNT = 32

    /**
     * Stays null until load runs; save checks it and returns early.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null        // used to refresh the engine status on save
    /**
     * Makes load run only once; later calls return at once without reloading.
     */
    private var loaded = false

    // ---- master strip ----
    var volumePct: Int = 100     // 0..500 app volume
    var normTarget: Float = -14f // normalize target, -24..-8
    var density: Int = 0         // 0..100
    var levOn: Boolean = true
    var levRange: Float = 0f     // 0..2
    var levSpeed: Int = 0        // 0..2
    var preLimPct: Int = 100     // 0..125
    /**
     * fromJson turns any id that Listening.find does not recognise into null.
     */
    var listeningOn: String? = null   // active listening option; null = none
    /**
     * On read, any stored value other than exactly 0.5 or 2 becomes 1.
     */
    var listenStrength: Float = 1f    // 0.5 / 1 / 2
    var balance: Float = 0f           // -1 (L) .. +1 (R)
    var showMeters: Boolean = false
    var theme: String = "classic"

    /** Leveler volume calibration for one audio route. */
    class RouteCal(var scaled: String = "unknown", var slope: Float = -1f)

    // calibration per audio route
    private val routes = HashMap<String, RouteCal>()
    /**
     * Stored under the JSON key "levelerTap2".
     */
    var levelerTap: String = "unknown"
    /**
     * Selects which RouteCal the two properties below read and write, so switching routes switches
     * calibration without touching other routes' entries.
     */
    var levelerRoute: String = "speaker"
    /**
     * Creates a default RouteCal ("unknown", -1) the first time a route is used. Even reading
     * levelerVolScaled adds an entry to routes, and toJson will then persist it.
     */
    private fun cal(): RouteCal = routes.getOrPut(levelerRoute) { RouteCal() }
    var levelerVolScaled: String
        get() = cal().scaled
        set(v) { cal().scaled = v }
    var levelerVolSlope: Float
        get() = cal().slope
        set(v) { cal().slope = v }

    // ---- per-band mute / solo (persisted) ----
    val paramMuted = BooleanArray(6)
    /**
     * Indexed by parametric band position; fromJson always fills exactly six entries.
     */
    val paramSoloed = BooleanArray(6)

    /** Parametric bands with mute/solo applied: muted or non-soloed bands become flat. */
    fun effectiveParam(): List<ParamBand> {
        // Computed once, so a single soloed band flattens every band that is not soloed.
        val anySolo = paramSoloed.any { it }
        return param.mapIndexed { i, b ->
            val m = paramMuted.getOrElse(i) { false }
            val s = paramSoloed.getOrElse(i) { false }
            // Example: only band 2 is soloed and nothing is muted. anySolo is true, so bands 0, 1,
            // 3, 4 and 5 become flat peaking bands (gain 0, q 1) at their own freq, and band 2
            // passes unchanged. A muted band is flattened even when it is soloed.
            if (m || (anySolo && !s)) ParamBand("peaking", b.freq, 0f, 1f) else b
        }
    }

    /**
     * Called by every preset apply and by resetSound, so mute and solo never carry over to a newly
     * loaded sound.
     */
    private fun clearMuteSolo() { paramMuted.fill(false); paramSoloed.fill(false) }

    // ---- sound pipeline ----
    val eq = FloatArray(EQ_COUNT)
    var param: List<ParamBand> = DEFAULT_PARAM
    var comp: Comp = DEFAULT_COMP
    var lim: Lim = DEFAULT_LIM
    var trim: Float = 0f
    var eqGain: Float = 0f            // EQ overall gain, −12..+12 dB
    var mb: MultiBand = MultiBand()
    var makeup: Makeup = Makeup()
    var clipper: Float = 0.1f
    /**
     * True when the live sound differs from activePreset. Applying or saving a preset clears it,
     * soundLabel appends " (edited)" while it is set, and migrate skips re-applying the preset
     * when it is set.
     */
    var edited: Boolean = false
    /**
     * Either a built-in preset id or "user" followed by a slot index, such as "user3"; null means
     * the sound is Custom.
     */
    var activePreset: String? = null

    /**
     * Ten slots; null marks an empty slot.
     */
    val userPresets = arrayOfNulls<UserPreset>(USER_SLOTS)

    fun load(context: Context) {
        if (loaded) return
        // The application context is kept so that save can refresh the engine status later.
        appContext = context.applicationContext
        prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs!!.getString(KEY, null)
        // First run: default user presets fill the slots (at most ten), then resetAll ends on the
        // "fm" preset.
        if (raw == null) {
            DEFAULT_USER_PRESETS.forEachIndexed { i, p -> if (i < userPresets.size) userPresets[i] = p }
            resetAll()
        } else {
            // Any exception while parsing or migrating falls back to a full reset plus the default
            // user presets, discarding the stored state.
            try {
                val o = JSONObject(raw)
                fromJson(o)
                // A missing "v" counts as 1, so every migration step runs.
                val ver = o.optInt("v", 1)
                if (ver < 8) migrate(ver)
            }
            catch (e: Exception) { resetAll(); DEFAULT_USER_PRESETS.forEachIndexed { i, p -> if (i < userPresets.size) userPresets[i] = p } }
        }
        // apply the saved theme
        Themes.set(theme)
        // Set before save, which rewrites the stored JSON at version 8 right after any migration.
        loaded = true
        save()
    }

    /**
     * Steps are cumulative and run in the order written. A version-2 state runs the v3, v7, v5 and
     * v8 blocks, then the trim reset and the preset re-apply.
     */
    private fun migrate(fromVer: Int) {
        // re-point user slots that match a default preset by name to its current values (v3)
        if (fromVer < 3) {
            // A match by name replaces the whole slot with the default preset, dropping any custom
            // values stored under that name.
            for (i in userPresets.indices) {
                val slot = userPresets[i] ?: continue
                DEFAULT_USER_PRESETS.firstOrNull { it.name == slot.name }?.let { userPresets[i] = it }
            }
        }
        // same re-pointing again for v7
        if (fromVer < 7) {
            for (i in userPresets.indices) {
                val slot = userPresets[i] ?: continue
                DEFAULT_USER_PRESETS.firstOrNull { it.name == slot.name }?.let { userPresets[i] = it }
            }
        }
        // add the default "FMHD3" preset into the first free slot if it is missing (v5)
        if (fromVer < 5) {
            // Only when no slot is named "FMHD3". If all ten slots are full, nothing is added.
            val hasHd3 = userPresets.any { it?.name == "FMHD3" }
            if (!hasHd3) {
                val free = userPresets.indexOfFirst { it == null }
                DEFAULT_USER_PRESETS.firstOrNull { it.name == "FMHD3" }?.let {
                    if (free >= 0) userPresets[free] = it
                }
            }
        }
        // trim is no longer used (v8): clear it from user slots and fold any custom trim
        // into the compressor makeup
        if (fromVer < 8) {
            // Every non-empty slot gets a copy with trim set to 0.
            for (i in userPresets.indices) {
                val slot = userPresets[i] ?: continue
                userPresets[i] = slot.copy(trim = 0f)
            }
            // The fold applies only to a custom or edited sound, because otherwise the re-apply
            // below replaces comp anyway. Example: makeup 1.0 with trim 2.3 gives 3.3, times 2 is
            // 6.6, rounded to 7, halved to 3.5, clamped to ±24.
            if ((activePreset == null || edited) && trim != 0f) {
                comp = comp.copy(makeup = ((Math.round((comp.makeup + trim) * 2f) / 2f)).coerceIn(-24f, 24f))
            }
        }
        // Runs for every version that reaches migrate, so the live trim is always zero afterwards.
        trim = 0f
        // re-apply the last preset unless it was edited
        val ap = activePreset
        // "user4" calls applyUserPreset(4), and a non-numeric suffix is skipped. Other ids go to
        // applyPreset, which returns without change for an unknown id.
        if (ap != null && !edited) {
            if (ap.startsWith("user")) ap.removePrefix("user").toIntOrNull()?.let { applyUserPreset(it) }
            else applyPreset(ap)
        }
    }

    /** Persist now and refresh the engine service's status. */
    fun save() {
        // Before load, prefs is null, so nothing is stored and no status refresh happens.
        val p = prefs ?: return
        // Rewrites the entire state on every call; apply() commits the edit asynchronously.
        p.edit().putString(KEY, toJson().toString()).apply()
        appContext?.let { EngineService.refreshStatus(it) }
    }

    // ---- reflect / restore the playing state ----

    /** Label of the current sound: the preset's label or user preset's name (+ " (edited)"), else "Custom". */
    fun soundLabel(): String = activePreset?.let { ap: String -> (if (ap.startsWith("user")) userPresets.getOrNull(ap.removePrefix("user").toIntOrNull() ?: -1)?.name else PRESETS.firstOrNull { it.id == ap }?.label)?.let { if (edited) "$it (edited)" else it } } ?: "Custom"
    /**
     * Null when listeningOn is null or not known to Listening.
     */
    fun listeningLabel(): String? = Listening.find(listeningOn)?.longLabel

    /** Restore the sound the user is on — edits back to the source preset. */
    fun revertToPreset() {
        // No active preset gives the neutral sound. A user slot is re-applied if it still exists,
        // and a built-in id is re-applied through applyPreset.
        when {
            activePreset == null -> resetSound()
            activePreset!!.startsWith("user") -> {
                val i = activePreset!!.removePrefix("user").toIntOrNull()
                // Falls back to the neutral sound when the slot has been cleared or the suffix is
                // not a number.
                if (i != null && userPresets.getOrNull(i) != null) applyUserPreset(i) else resetSound()
            }
            else -> applyPreset(activePreset!!)
        }
    }

    /** Neutral sound: zero EQ, default bands and dynamics; clears the edited flag and mute/solo. */
    private fun resetSound() {
        // Leaves activePreset as it is, so the label still names the last preset.
        eq.fill(0f)
        param = DEFAULT_PARAM; comp = DEFAULT_COMP; lim = DEFAULT_LIM; trim = 0f; eqGain = 0f
        mb = MultiBand()
        makeup = Makeup()
        clipper = 0.1f
        edited = false
        clearMuteSolo()
    }

    // ---- presets ----

    fun applyPreset(id: String) {
        // An unknown id returns with the state unchanged.
        val p = PRESETS.firstOrNull { it.id == id } ?: return
        // Preset values are copied into the existing eq array, because eq is a val and cannot be
        // reassigned.
        p.eq.copyInto(eq); param = p.param; comp = p.comp; lim = p.lim; trim = 0f; eqGain = p.eqGain
        // The copy zeroes the first five Makeup values (lb, la, md, pr, ai) and keeps the current
        // lbF, mdF, prF, aiF and auto.
        mb = p.mb; clipper = p.clipper; makeup = makeup.copy(0f, 0f, 0f, 0f, 0f)
        activePreset = id; edited = false; clearMuteSolo()
    }

    fun applyUserPreset(slot: Int) {
        val u = userPresets.getOrNull(slot) ?: return
        u.eq.copyInto(eq); param = u.param; comp = u.comp; lim = u.lim; trim = 0f; eqGain = u.eqGain
        // makeup, mb and clipper may be null in older user presets; defaults fill them in.
        mb = u.mb ?: MultiBand(); clipper = u.clipper ?: 0.1f; makeup = u.makeup ?: makeup.copy(0f, 0f, 0f, 0f, 0f)
        activePreset = "user$slot"; edited = false; clearMuteSolo()
    }

    fun saveUserPreset(slot: Int, name: String) {
        if (slot !in userPresets.indices) return
        // eq.copyOf keeps later live edits out of the saved slot; trim is always stored as 0.
        userPresets[slot] = UserPreset(name, eq.copyOf(), param, comp, lim, 0f, eqGain, makeup, mb, clipper)
        // Nothing is written here; the state persists only when save is called.
        activePreset = "user$slot"; edited = false
    }

    /**
     * An out-of-range or empty slot is ignored; activePreset and edited are untouched.
     */
    fun renameUserPreset(slot: Int, name: String) { userPresets.getOrNull(slot)?.let { userPresets[slot] = it.copy(name = name) } }

    fun clearUserPreset(slot: Int) {
        if (slot !in userPresets.indices) return
        userPresets[slot] = null
        // Clearing the active slot makes the sound count as Custom; the live values stay as they
        // are.
        if (activePreset == "user$slot") activePreset = null
    }

    /**
     * Resets the master strip and the sound, then applies "fm". showMeters, theme, leveler
     * calibration and user presets are not touched.
     */
    fun resetAll() {
        volumePct = 100; normTarget = -14f; density = 0
        levOn = true; levRange = 0f; levSpeed = 0; preLimPct = 100
        listeningOn = null; listenStrength = 1f; balance = 0f
        resetSound()
        applyPreset("fm")
    }

    // ---- persistence ----

    private fun toJson(): JSONObject {
        // Version 8 matches migrate's last step, so a state saved here is not migrated again.
        val o = JSONObject().put("v", 8)
            .put("volumePct", volumePct).put("normTarget", normTarget.toDouble())
            .put("density", density).put("levOn", levOn).put("levRange", levRange.toDouble())
            .put("levSpeed", levSpeed).put("preLimPct", preLimPct)
            .put("listeningOn", listeningOn ?: "")
            .put("listenStrength", listenStrength.toDouble()).put("showMeters", showMeters)
            .put("balance", balance.toDouble()).put("theme", theme).put("levelerTap2", levelerTap)
        // Each route's calibration is stored as its own object under the route name.
        val routesJ = JSONObject(); routes.forEach { (rt, c) -> routesJ.put(rt, JSONObject().put("scaled", c.scaled).put("slope", c.slope.toDouble())) }
        o.put("levelerRoutes6", routesJ)
        val mj = JSONArray(); paramMuted.forEach { mj.put(it) }; o.put("muted", mj)
        val sj = JSONArray(); paramSoloed.forEach { sj.put(it) }; o.put("soloed", sj)
        o.put("activePreset", activePreset ?: "")
            .put("eq", floatsToJson(eq))
            .put("param", paramToJson(param))
            .put("comp", compToJson(comp)).put("lim", limToJson(lim))
            .put("trim", trim.toDouble()).put("eqGain", eqGain.toDouble())
            .put("mb", mbToJson(mb)).put("makeup", makeupToJson(makeup))
            .put("hg", clipper.toDouble())
            .put("edited", edited)
            .put("user", JSONArray().also { arr ->
                userPresets.forEach { arr.put(if (it == null) JSONObject.NULL else userToJson(it)) }
            })
        return o
    }

    /**
     * Every key has a default, so missing keys give default values. Most master values are clamped
     * to their ranges; trim and theme are not clamped.
     */
    private fun fromJson(o: JSONObject) {
        volumePct = o.optInt("volumePct", 100).coerceIn(0, 500)
        normTarget = o.optDouble("normTarget", -14.0).toFloat().coerceIn(-24f, -8f)
        density = o.optInt("density", 0).coerceIn(0, 100)
        levOn = o.optBoolean("levOn", true)
        levRange = o.optDouble("levRange", 0.0).toFloat().coerceIn(0f, 2f)
        levSpeed = o.optInt("levSpeed", 0).coerceIn(0, 2)
        preLimPct = o.optInt("preLimPct", 100).coerceIn(0, 125)
        listeningOn = o.optString("listeningOn", "").ifEmpty { null }
            .let { if (Listening.find(it) != null) it else null }   // unknown id → none
        val ls = o.optDouble("listenStrength", 1.0).toFloat()
        listenStrength = if (ls == 0.5f || ls == 2f) ls else 1f
        showMeters = o.optBoolean("showMeters", false)
        balance = o.optDouble("balance", 0.0).toFloat().coerceIn(-1f, 1f)
        theme = o.optString("theme", "classic")
        levelerTap = o.optString("levelerTap2", "unknown")
        routes.clear()
        // Route entries that are not objects are skipped.
        o.optJSONObject("levelerRoutes6")?.let { rj -> rj.keys().forEach { rt ->
            rj.optJSONObject(rt)?.let { c -> routes[rt] = RouteCal(c.optString("scaled", "unknown"), c.optDouble("slope", -1.0).toFloat()) }
        } }
        // A missing or short muted or soloed array gives false for the absent positions.
        for (i in 0 until 6) {
            paramMuted[i] = o.optJSONArray("muted")?.optBoolean(i, false) ?: false
            paramSoloed[i] = o.optJSONArray("soloed")?.optBoolean(i, false) ?: false
        }
        activePreset = o.optString("activePreset", "").ifEmpty { null }
        // A missing eq array leaves the current eq values in place.
        o.optJSONArray("eq")?.let { jsonToFloats(it, EQ_COUNT).copyInto(eq) }
        param = o.optJSONArray("param")?.let { jsonToParam(it) } ?: DEFAULT_PARAM
        comp = o.optJSONObject("comp")?.let { jsonToComp(it) } ?: DEFAULT_COMP
        lim = o.optJSONObject("lim")?.let { jsonToLim(it) } ?: DEFAULT_LIM
        trim = o.optDouble("trim", 0.0).toFloat()
        eqGain = o.optDouble("eqGain", 0.0).toFloat().coerceIn(-12f, 12f)
        mb = o.optJSONObject("mb")?.let { jsonToMb(it) } ?: MultiBand()
        makeup = o.optJSONObject("makeup")?.let { jsonToMakeup(it) } ?: Makeup()
        clipper = o.optDouble("hg", 0.1).toFloat().coerceIn(0f, 1f)
        edited = o.optBoolean("edited", false)
        val ua = o.optJSONArray("user")
        // A missing "user" array, a JSON null or any non-object entry leaves that slot empty.
        for (i in userPresets.indices) userPresets[i] = ua?.optJSONObject(i)?.let { jsonToUser(it) }
    }

    private fun floatsToJson(a: FloatArray): JSONArray = JSONArray().also { arr -> a.forEach { arr.put(it.toDouble()) } }
    /**
     * The result always has length n: a short array pads with 0.0 and extra entries are ignored.
     */
    private fun jsonToFloats(j: JSONArray, n: Int): FloatArray = FloatArray(n) { j.optDouble(it, 0.0).toFloat() }

    private fun paramToJson(bands: List<ParamBand>): JSONArray = JSONArray().also { arr ->
        bands.forEach { b -> arr.put(JSONObject().put("type", b.type).put("freq", b.freq.toDouble()).put("gain", b.gain.toDouble()).put("q", b.q.toDouble())) }
    }
    /**
     * Keeps the stored band count. A non-object entry becomes a flat 1000 Hz peaking band.
     */
    private fun jsonToParam(j: JSONArray): List<ParamBand> =
        (0 until j.length()).map { i ->
            val b = j.optJSONObject(i) ?: JSONObject()
            ParamBand(b.optString("type", "peaking"), b.optDouble("freq", 1000.0).toFloat(), b.optDouble("gain", 0.0).toFloat(), b.optDouble("q", 1.0).toFloat())
        }

    private fun compToJson(c: Comp): JSONObject = JSONObject()
        .put("enabled", c.enabled).put("threshold", c.threshold.toDouble()).put("ratio", c.ratio.toDouble())
        .put("attack", c.attack.toDouble()).put("release", c.release.toDouble())
        .put("knee", c.knee.toDouble()).put("makeup", c.makeup.toDouble()).put("transient", c.transient.toDouble())
    /**
     * Each missing key takes the default listed beside it, such as threshold -26 and ratio 2.
     */
    private fun jsonToComp(o: JSONObject) = Comp(
        o.optBoolean("enabled", true), o.optDouble("threshold", -26.0).toFloat(), o.optDouble("ratio", 2.0).toFloat(),
        o.optDouble("attack", 0.03).toFloat(), o.optDouble("release", 0.15).toFloat(),
        o.optDouble("knee", 12.0).toFloat(), o.optDouble("makeup", 1.0).toFloat(), o.optDouble("transient", 0.0).toFloat()
    )

    private fun limToJson(l: Lim): JSONObject = JSONObject()
        .put("enabled", l.enabled).put("ceiling", l.ceiling.toDouble()).put("ratio", l.ratio.toDouble())
        .put("attack", l.attack.toDouble()).put("release", l.release.toDouble())
        .put("knee", l.knee.toDouble()).put("makeup", l.makeup.toDouble())
    private fun jsonToLim(o: JSONObject) = Lim(
        o.optBoolean("enabled", true), o.optDouble("ceiling", -1.0).toFloat(), o.optDouble("ratio", 20.0).toFloat(),
        o.optDouble("attack", 0.001).toFloat(), o.optDouble("release", 0.1).toFloat(),
        o.optDouble("knee", 0.0).toFloat(), o.optDouble("makeup", 1.0).toFloat()
    )

    /**
     * Optional parts are written only when non-null, so jsonToUser reads them back as null.
     */
    private fun userToJson(u: UserPreset): JSONObject = JSONObject().put("name", u.name)
        .put("eq", floatsToJson(u.eq))
        .put("param", paramToJson(u.param))
        .put("comp", compToJson(u.comp)).put("lim", limToJson(u.lim))
        .put("trim", u.trim.toDouble()).put("eqGain", u.eqGain.toDouble()).also { o ->
            u.makeup?.let { o.put("makeup", makeupToJson(it)) }; u.mb?.let { o.put("mb", mbToJson(it)) }; u.clipper?.let { o.put("hg", it.toDouble()) }
        }
    /**
     * clipper is null when the "hg" key is absent, which makes applyUserPreset fall back to 0.1.
     */
    private fun jsonToUser(o: JSONObject) = UserPreset(
        o.optString("name", "My preset"),
        o.optJSONArray("eq")?.let { jsonToFloats(it, EQ_COUNT) } ?: FloatArray(EQ_COUNT),
        o.optJSONArray("param")?.let { jsonToParam(it) } ?: DEFAULT_PARAM,
        o.optJSONObject("comp")?.let { jsonToComp(it) } ?: DEFAULT_COMP,
        o.optJSONObject("lim")?.let { jsonToLim(it) } ?: DEFAULT_LIM,
        o.optDouble("trim", 0.0).toFloat(),
        o.optDouble("eqGain", 0.0).toFloat().coerceIn(-12f, 12f),
        o.optJSONObject("makeup")?.let { jsonToMakeup(it) },
        o.optJSONObject("mb")?.let { jsonToMb(it) },
        if (o.has("hg")) o.optDouble("hg", 0.1).toFloat().coerceIn(0f, 1f) else null,
    )

    private fun mbToJson(m: MultiBand): JSONObject = JSONObject()
        .put("on", m.on).put("x1", m.x1).put("x2", m.x2)
        .put("lo", m.lo.toDouble()).put("md", m.md.toDouble()).put("hi", m.hi.toDouble())
    /**
     * Crossover indices are clamped to 0..2 and band gains to ±6.
     */
    private fun jsonToMb(o: JSONObject) = MultiBand(
        o.optBoolean("on", false), o.optInt("x1", 1).coerceIn(0, 2), o.optInt("x2", 1).coerceIn(0, 2),
        o.optDouble("lo", 0.0).toFloat().coerceIn(-6f, 6f),
        o.optDouble("md", 0.0).toFloat().coerceIn(-6f, 6f),
        o.optDouble("hi", 0.0).toFloat().coerceIn(-6f, 6f),
    )
    private fun makeupToJson(m: Makeup): JSONObject = JSONObject()
        .put("lb", m.lb.toDouble()).put("la", m.la.toDouble())
        .put("md", m.md.toDouble()).put("pr", m.pr.toDouble()).put("ai", m.ai.toDouble())
        .put("lbF", m.lbF).put("mdF", m.mdF).put("prF", m.prF).put("aiF", m.aiF)
        .put("auto", m.auto)
    /**
     * The gains lb and la are clamped to 0..10 and md, pr and ai to ±10. prF is limited to 0..1,
     * while the other flags allow 0..2.
     */
    private fun jsonToMakeup(o: JSONObject) = Makeup(
        o.optDouble("lb", 0.0).toFloat().coerceIn(0f, 10f), o.optDouble("la", 0.0).toFloat().coerceIn(0f, 10f),
        o.optDouble("md", 0.0).toFloat().coerceIn(-10f, 10f), o.optDouble("pr", 0.0).toFloat().coerceIn(-10f, 10f),
        o.optDouble("ai", 0.0).toFloat().coerceIn(-10f, 10f),
        o.optInt("lbF", 1).coerceIn(0, 2), o.optInt("mdF", 1).coerceIn(0, 2),
        o.optInt("prF", 0).coerceIn(0, 1), o.optInt("aiF", 1).coerceIn(0, 2),
        o.optBoolean("auto", true),
    )
}
