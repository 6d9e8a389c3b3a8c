/*
 * Builds the advanced editing screen in code and keeps it in step with the shared Settings object.
 * Every control reads from Settings, writes to it, and then asks AudioEngine to apply the matching
 * stage. Each live control registers a refresher lambda, and refreshControls runs them all with
 * the updating flag raised, so a programmatic change to a slider or switch is never written back
 * as if the user had made it. Graphic and parametric EQ edits are coalesced through a main-thread
 * handler into at most one applyEq per 40 ms, while dynamics and make-up edits are pushed at once.
 * onStart subscribes to engine changes and the optional input meters, and onStop removes them,
 * flushes any pending EQ push and saves Settings.
 */
package com.evdelix.audiopro

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * The pro chain editor: live EQ curve, parametric bands, the compressor, the
 * make-up stage and the peak limiter. State lives in [Settings] and is applied
 * via [AudioEngine].
 */
class AdvancedActivity : EkActivity() {

    /**
     * These views are assigned while buildUi runs in onCreate, and refreshAll and the refreshers
     * touch them from onStart onward, so they must not be read before setContentView(buildUi())
     * has run.
     */
    private lateinit var eqView: EqCurveView
    private lateinit var selectedText: TextView
    private lateinit var presetText: TextView
    private lateinit var powerButton: ImageButton
    private lateinit var powerIcon: StrokeIcon
    private lateinit var meterRow: LinearLayout
    private lateinit var meterPeak: MeterBar
    private lateinit var meterRms: MeterBar

    /**
     * Kept as fields because refreshControls sets their checked state directly rather than through
     * a refresher.
     */
    private lateinit var compSwitch: SwitchCompat
    private lateinit var limSwitch: SwitchCompat

    // Every live-bound control: re-read Settings into its bar/switch (refreshControls).
    private val refreshers = ArrayList<() -> Unit>()
    /**
     * Raised only while refreshControls runs; slider and switch callbacks check it, so a value set
     * from Settings is not mistaken for a user edit and written back, saved or pushed to the
     * engine a second time.
     */
    private var updating = false
    /**
     * Snapshots of the graphic EQ array taken before each edit; pushUndo keeps at most 30 of them
     * by dropping the oldest, and undoEq takes the newest.
     */
    private val undo = ArrayList<FloatArray>()

    /**
     * Bound to the main looper, so pushEq runs on the UI thread, the same thread that changed
     * Settings.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from the moment pushEq is posted until it runs; eqEdited checks it, so a burst of drag
     * ticks posts only one callback instead of one per tick.
     */
    private var eqPending = false
    /**
     * The flag is cleared before applying, so an edit that arrives after this runs schedules a
     * fresh push and is not lost.
     */
    private val pushEq = Runnable { eqPending = false; AudioEngine.applyEq() }

    /**
     * Held in a field so the very same lambda instance is passed to addListener in onStart and to
     * removeListener in onStop.
     */
    private val onEngineChanged = { refreshPower() }

    /**
     * Settings are loaded before the theme and the views are built, because the controls and
     * labels read their first values from Settings; the bar icon appearance then follows whether
     * the current theme is light.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Settings.load(this)
        prepareTheme()
        supportActionBar?.hide()
        setContentView(buildUi())
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = Themes.current.light
            isAppearanceLightNavigationBars = Themes.current.light
        }
    }

    /**
     * Runs on every return to the foreground, so the screen re-reads Settings and the engine
     * state, either of which may have changed while it was hidden.
     */
    override fun onStart() {
        super.onStart()
        AudioEngine.addListener(onEngineChanged)
        refreshAll()
        // The meter row appears only when the showMeters setting is on and record-audio permission
        // is already granted; otherwise the row is hidden and Meters is never started.
        val showM = Settings.showMeters && ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        meterRow.visibility = if (showM) View.VISIBLE else View.GONE
        // The callback hands each rms and peak reading to its own bar; Meters is stopped again
        // first thing in onStop.
        if (showM) Meters.start { rms, peak ->
            meterRms.level = rms; meterPeak.level = peak
        }
    }

    /**
     * The order of steps matters here. Removing the posted pushEq and then applying directly if
     * one was pending makes sure the last drag still reaches the engine, and Settings.save runs
     * afterwards so it stores the final values.
     */
    override fun onStop() {
        Meters.stop()
        AudioEngine.removeListener(onEngineChanged)
        handler.removeCallbacks(pushEq)
        if (eqPending) AudioEngine.applyEq() // flush any pending live-drag EQ
        eqPending = false
        Settings.save()
        super.onStop()
    }

    /**
     * Building the five module cards fills refreshers and assigns the switch fields, which
     * refreshControls relies on, so buildUi must finish before the first refreshAll.
     */
    private fun buildUi(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(buildHeader())
        root.addView(buildMeters(), stacked(8))
        modules(root, listOf(
            buildGraphicEq(), buildParametric(), buildCompressor(), buildMakeupEq(), buildLimiter()))
        root.addView(button("Save to My Presets") {
            // The callback refreshes the preset label so the header shows the name the sound was
            // saved under.
            saveToMyPresets { refreshHeader() }
        }.apply {
            textSize = 14f
            setTextColor(EK.TEXT)
            background = EK.rounded(EK.CARD, dpf(12f), EK.CONTROL_STROKE, dp(1))
        }, stacked(12, 48))
        return screen(root, 20)
    }

    private fun buildHeader(): View {
        val header = bar(row(), 6)
        header.addView(iconButton(
            "M15 6l-6 6 6 6", EK.TEXT, EK.CARD, EK.CONTROL_STROKE,
            "Back to the basic screen"
        ) { finish() },
            LinearLayout.LayoutParams(dp(44), dp(44)))

        val label = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), 0, dp(4), 0)
        }
        label.addView(text("Advanced", 20f, EK.TEXT, true))
        // Starts empty; refreshHeader fills it from Settings.soundLabel, and one line keeps a long
        // name from pushing the buttons down.
        presetText = text("", 12f, EK.DIM).apply { maxLines = 1 }
        label.addView(presetText)
        // Zero width with weight 1 lets the title column take whatever space the fixed-size
        // buttons leave.
        header.addView(label, LinearLayout.LayoutParams(0, wrap, 1f))

        header.addView(button("Reset") { confirmRevert() },
            LinearLayout.LayoutParams(wrap, dp(40)))

        header.addView(iconButton(
            "M2.5 12a9.5 9.5 0 1 0 19 0a9.5 9.5 0 1 0-19 0 " +
                "M9.2 9.3a2.9 2.9 0 1 1 4.4 2.5c-0.9 0.6-1.6 1.1-1.6 2.2 M12 17.3v0.1",
            EK.TEAL, EK.TEAL_BG, EK.TEAL_STROKE, "Help"
        ) { showHelp() },
            LinearLayout.LayoutParams(dp(40), dp(40)).apply { leftMargin = dp(6) })

        powerIcon = StrokeIcon(
            "M12 3v8 M6.3 6.8a8 8 0 1 0 11.4 0", Color.WHITE, 2.4f)
        powerButton = ImageButton(this).apply {
            setImageDrawable(powerIcon)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The click only asks EngineService to start or stop; the button's colour and
            // description change later, when the engine listener calls refreshPower.
            setOnClickListener {
                if (AudioEngine.isRunning) EngineService.stop(this@AdvancedActivity)
                else EngineService.start(this@AdvancedActivity)
            }
        }
        header.addView(powerButton,
            LinearLayout.LayoutParams(dp(52), dp(40)).apply { leftMargin = dp(6) })
        return header
    }

    private fun buildMeters(): View {
        // Each bar receives its own colour list, and the row is kept at least 24 dp high even when
        // its text is small.
        meterRow = bar(row().apply { minimumHeight = dp(24) }, 6)
        meterRms = MeterBar(this, intArrayOf(0xFF4CAF50.toInt(), 0xFFFFEB3B.toInt(), 0xFFF44336.toInt()))
        meterPeak = MeterBar(this, intArrayOf(0xFF2196F3.toInt(), 0xFFE91E63.toInt()))
        // "Input" is the sound coming in, before Even Keel changes anything.
        meterRow.addView(text("INPUT", 10f, EK.TEAL, true)
            .apply {
                letterSpacing = 0.06f
                contentDescription = "Input level: the sound coming in, before Even Keel"
                setPadding(0, 0, dp(8), 0)
            })
        meterRow.addView(text("RMS", 11f, EK.DIM, true))
        meterRow.addView(meterRms, LinearLayout.LayoutParams(0, dp(6), 1f)
            .apply { leftMargin = dp(6); rightMargin = dp(10) })
        meterRow.addView(text("PEAK", 11f, EK.DIM, true))
        meterRow.addView(meterPeak, LinearLayout.LayoutParams(0, dp(6), 1f)
            .apply { leftMargin = dp(6) })
        return meterRow
    }

    // ---- 32-band graphic EQ ----

    private fun buildGraphicEq(): View {
        val card = card("eq")
        val head = row()
        head.addView(title("32-Band Graphic EQ", "Graphic EQ"),
            LinearLayout.LayoutParams(0, wrap, 1f))
        head.addView(button("Undo") { undoEq() }, LinearLayout.LayoutParams(wrap, dp(40)))
        head.addView(button("Flatten") { flattenEq() },
            LinearLayout.LayoutParams(wrap, dp(40)).apply { leftMargin = dp(6) })
        card.addView(head)

        card.addView(text("Drag across to draw the curve \u00b7 Tap a band to fine-tune",
            12f, EK.TEAL_LIGHT), stacked(8))
        // The curve view reports a gesture in three steps: onEditStart snapshots the EQ for undo,
        // onChanged pushes live through the 40 ms coalescer without touching the disk, and
        // onEditEnd writes Settings once. Band 7 starts selected so the step buttons have a target
        // from the start.
        eqView = EqCurveView(this).apply {
            onEditStart = { pushUndo() }
            onChanged = { eqEdited() }                      // live push only (no disk)
            onEditEnd = { Settings.save() }
            onSelect = { refreshSelected() }
            setSelectedBand(7)
        }
        card.addView(eqView, stacked(8))

        val labels = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Five labels of equal weight; the outer two are pinned to the edges so they line up with
        // the ends of the curve.
        for (l in listOf("20", "100", "1k", "10k", "20k")) {
            labels.addView(text(l, 10f, EK.DIM).apply { gravity =
                if (l == "20") Gravity.START else if (l == "20k") Gravity.END else Gravity.CENTER },
                LinearLayout.LayoutParams(0, wrap, 1f))
        }
        card.addView(labels, stacked(2))

        val sel = row().apply {
            background = EK.rounded(EK.CONTROL, dpf(12f), EK.CONTROL_STROKE, dp(1))
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        val selCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        selCol.addView(text("Selected band", 12f, EK.DIM))
        selectedText = text("", 15f, EK.TEXT, true)
        selCol.addView(selectedText)
        sel.addView(selCol, LinearLayout.LayoutParams(0, wrap, 1f))
        // The description names the action: nudge() moves the selected band.
        sel.addView(stepButton("\u2212", "Lower 0.5 dB") { nudge(-0.5f) },
            LinearLayout.LayoutParams(dp(48), dp(48)))
        sel.addView(stepButton("+", "Raise 0.5 dB") { nudge(0.5f) },
            LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(8) })
        card.addView(sel, stacked(10))

        // EQ gain runs from -12 to +12 dB in 0.25 dB steps, which gives 96 slider steps. Because
        // the range is symmetric, valueRow draws it centred on 0.
        val gainRow = valueRow("EQ gain", linScale(-12f, 12f, 0.25f),
            { Settings.eqGain }, {
            Settings.eqGain = it; eqEdited()
        }, { EqCurveView.dbLabel(it) })
        // The safe cast leaves the label untouched when the row's first child is not a TextView.
        val gainLabel = gainRow.getChildAt(0) as? TextView
        if (gainLabel != null) {
            // The gold, clickable label takes the touch so it can be double-tapped.
            gainLabel.setTextColor(EK.GOLD)
            gainLabel.setOnClickListener { }
            // Double-tap the EQ gain label to reset it to 0 dB. The listener
            // returns false so the touch is not consumed by the detector.
            val gd = GestureDetector(this,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        // When gain is already 0 the write, push, save and refresh are skipped,
                        // but the double tap is still reported as handled.
                        if (Settings.eqGain != 0f) {
                            Settings.eqGain = 0f
                            eqEdited(); Settings.save(); refreshControls()
                        }
                        return true
                    }
                })
            gainLabel.setOnTouchListener { _, ev -> gd.onTouchEvent(ev); false }
        }
        card.addView(gainRow, stacked(8))
        card.addView(text(
            if (console) "Raises or lowers both EQs together. Double-tap the knob for 0 dB."
            else "Raises or lowers both EQs together. Double-tap \"EQ gain\" for 0 dB.",
            11f, EK.FAINT).also { if (console) it.gravity = Gravity.CENTER }, stacked(2))
        return card
    }

    /**
     * A bold text view made clickable and focusable, so it acts as a button and can be reached by
     * keyboard or accessibility focus.
     */
    private fun stepButton(label: String, desc: String, onClick: () -> Unit): TextView =
        text(label, 20f, EK.TEXT, true).apply {
            gravity = Gravity.CENTER
            contentDescription = desc
            background = EK.rounded(EK.CARD, dpf(10f), EK.CONTROL_STROKE, dp(1))
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    // ---- 6-band parametric ----

    private fun buildParametric(): View {
        val card = card("eq")
        card.addView(title("6-Band Parametric EQ", "Parametric EQ"))
        card.addView(text("Same filters as the extension. Its effect shows in the teal line above.",
            12f, EK.DIM), stacked(4))

        // i is captured by the click handlers and refreshers below, so each of them always acts on
        // its own band.
        for (i in 0 until 6) {
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = EK.rounded(EK.CONTROL, dpf(12f), EK.CONTROL_STROKE, dp(1))
                setPadding(dp(10), dp(8), dp(10), dp(6))
            }
            val head = row()
            head.addView(text("Band ${i + 1}", 13f, EK.TEXT, true),
                LinearLayout.LayoutParams(0, wrap, 1f))
            val mute = button("M") { toggleMute(i) }.apply {
                contentDescription = "Mute band ${i + 1}" }
            val solo = button("S") { toggleSolo(i) }.apply {
                contentDescription = "Solo band ${i + 1}" }
            head.addView(mute, LinearLayout.LayoutParams(dp(44), dp(40)))
            head.addView(solo, LinearLayout.LayoutParams(dp(44), dp(40)).apply { leftMargin = dp(6) })
            val typeBtn = button("") { chooseType(i) }
            head.addView(typeBtn, LinearLayout.LayoutParams(wrap, dp(40)).apply { leftMargin = dp(6) })
            box.addView(head)
            // Type and mute/solo state change after the row is built, so the
            // refresher restyles the buttons and dims a band that is not heard.
            refreshers.add {
                // The type name is followed by a down triangle, which marks the button as opening
                // a list.
                typeBtn.text = "${typeLabel(Settings.param[i].type)} \u25be"
                val muted = Settings.paramMuted[i]; val soloed = Settings.paramSoloed[i]
                mute.background = if (muted) EK.rounded(0xFF5A2A2A.toInt(), dpf(8f), EK.RED, dp(2))
                    else EK.rounded(EK.CONTROL, dpf(8f), EK.CONTROL_STROKE, dp(1))
                mute.setTextColor(if (muted) EK.RED_TEXT else EK.TEXT_SOFT)
                solo.background = if (soloed) EK.rounded(0xFF4A4320.toInt(), dpf(8f), EK.GOLD, dp(2))
                    else EK.rounded(EK.CONTROL, dpf(8f), EK.CONTROL_STROKE, dp(1))
                solo.setTextColor(if (soloed) EK.GOLD else EK.TEXT_SOFT)
                // A band is dimmed when it is muted, or when some band is soloed and this one is
                // not. For example, with only band 2 soloed, bands 1 and 3 to 6 drop to half
                // opacity.
                val any = Settings.paramSoloed.any { it }
                box.alpha = if (muted || (any && !soloed)) 0.5f else 1f
            }

            // Frequency uses 600 log steps from 20 Hz to 20 kHz, so each step multiplies the
            // frequency by about 1.16 %, and step 300 is about 632 Hz. The label shows the value
            // after roundFreq.
            val freqRow = valueRow("Freq", logScale(20f, 20_000f, 600),
                { Settings.param[i].freq }, { v -> setBand(i) { it.copy(freq = v) } },
                { EqCurveView.hzLabel(roundFreq(it)) })
            // Gain runs from -24 to 24 dB in 0.5 dB steps, which gives 96 steps, centred because
            // the range is symmetric.
            val gainRow = valueRow("Gain", linScale(-24f, 24f, 0.5f),
                { Settings.param[i].gain }, { v -> setBand(i) { it.copy(gain = v) } },
                { EqCurveView.dbLabel(it) })
            // Gain only acts on peaking and shelf filters.
            refreshers.add {
                val t = Settings.param[i].type
                val wantsGain = t == "peaking" || t == "lowshelf" || t == "highshelf"
                gainRow.alpha = if (wantsGain) 1f else 0.35f
                gainRow.isEnabled = wantsGain
                setEnabledDeep(gainRow, wantsGain)
            }
            // Q spans 0.1 to 18 over 260 log steps; step 130 is about 1.34, the geometric middle
            // of the range, and the label shows two decimals.
            val qRow = valueRow("Q", logScale(0.1f, 18f, 260),
                { Settings.param[i].q }, { v -> setBand(i) { it.copy(q = v) } },
                { "%.2f".format(it) })
            controls(box, 3, listOf(freqRow, gainRow, qRow))
            // Q does nothing on a shelf.
            refreshers.add {
                val t = Settings.param[i].type
                val usesQ = t != "lowshelf" && t != "highshelf"
                qRow.alpha = if (usesQ) 1f else 0.35f
                setEnabledDeep(qRow, usesQ)
            }
            card.addView(box, stacked(8))
        }
        return card
    }

    /**
     * Recurses only into LinearLayout children, so a nested group of any other type is disabled
     * itself while its own children keep their state.
     */
    private fun setEnabledDeep(v: View, on: Boolean) {
        v.isEnabled = on
        if (v is LinearLayout) for (k in 0 until v.childCount) setEnabledDeep(v.getChildAt(k), on)
    }

    // ---- Compressor ----

    private fun buildCompressor(): View {
        val card = card("comp")
        val head = row()
        head.addView(title("Compressor"), LinearLayout.LayoutParams(0, wrap, 1f))
        // The updating guard matters because refreshControls sets compSwitch.isChecked directly;
        // without it, every refresh would rewrite comp, push dynamics and save.
        val sw = switch_("Compressor on") { on ->
            if (updating) return@switch_
            Settings.comp = Settings.comp.copy(enabled = on); dynEdited(); Settings.save()
        }
        compSwitch = sw; head.addView(sw)
        card.addView(head)
        // Threshold runs from -60 to 0 dB and so is not centred, while Transient and Makeup are
        // symmetric and are. Attack and release are stored in seconds but shown in ms: read
        // multiplies by 1000 and write divides, so a slider at 25 stores 0.025. These rows push to
        // the engine on every move but do not save; Settings is written in onStop or by the next
        // explicit save.
        controls(card, 4, listOf(
            valueRow("Threshold", linScale(-60f, 0f, 1f), { Settings.comp.threshold }, {
                Settings.comp = Settings.comp.copy(threshold = it); dynEdited() }, { "${num(it)} dB" }),
            valueRow("Ratio", linScale(1f, 20f, 0.1f), { Settings.comp.ratio }, {
                Settings.comp = Settings.comp.copy(ratio = it); dynEdited() }, { "${num(it)}:1" }),
            valueRow("Attack", linScale(1f, 300f, 1f), { Settings.comp.attack * 1000f }, {
                Settings.comp = Settings.comp.copy(attack = it / 1000f); dynEdited() }, { "${it.roundToInt()} ms" }),
            valueRow("Release", linScale(5f, 1000f, 5f), { Settings.comp.release * 1000f }, {
                Settings.comp = Settings.comp.copy(release = it / 1000f); dynEdited() }, { "${it.roundToInt()} ms" }),
            valueRow("Knee", linScale(0f, 40f, 1f), { Settings.comp.knee }, {
                Settings.comp = Settings.comp.copy(knee = it); dynEdited() }, { "${it.roundToInt()} dB" }),
            valueRow("Transient", linScale(-100f, 100f, 1f), { Settings.comp.transient }, {
                // Only positive values get an explicit plus sign; the value is rounded to a whole
                // number for display.
                Settings.comp = Settings.comp.copy(transient = it); dynEdited() }, { (if (it > 0) "+" else "") + "${it.roundToInt()}" }),
            valueRow("Makeup", linScale(-24f, 24f, 0.5f), { Settings.comp.makeup }, {
                Settings.comp = Settings.comp.copy(makeup = it); dynEdited() }, { signedDb(it) }),
        ))
        card.addView(buildMultiband(), stacked(10))
        return card
    }

    // The multiband stage shares the compressor above as its base: these controls
    // only steer where the band crossovers sit and how much each band pushes back.
    private fun buildMultiband(): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = EK.rounded(EK.CONTROL, dpf(12f), EK.CONTROL_STROKE, dp(1))
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        // Accent colour, taken once when the card is built.
        val chosen = mc
        val head = row()
        head.addView(text("Multiband", 14f, EK.TEXT, true),
            LinearLayout.LayoutParams(0, wrap, 1f))
        // Turning the switch on or off also runs refreshControls, so the body below is dimmed or
        // re-enabled at once.
        val sw = switch_("Multiband on") { on ->
            if (updating) return@switch_
            Settings.mb = Settings.mb.copy(on = on)
            dynEdited(); Settings.save(); refreshControls() }
        head.addView(sw)
        box.addView(head)
        box.addView(text("Uses the Compressor settings above as the base.", 11f, EK.FAINT))

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(body)

        // Builds a row of mutually exclusive cells for a crossover choice stored as an index.
        // Tapping cell i writes i only when it differs from the current one, then applies, saves
        // and refreshes, so the highlight moves; the refresher highlights whichever cell matches
        // read().
        fun splitRow(title: String, labels: List<String>, read: () -> Int,
                     write: (Int) -> Unit) {
            body.addView(text(title, 12f, EK.DIM), stacked(8))
            val r = row()
            val cells = labels.mapIndexed { i, l ->
                text(l, 12f, EK.TEXT_SOFT).apply {
                    gravity = Gravity.CENTER
                    isClickable = true; isFocusable = true
                    contentDescription = "$title $l"
                    setOnClickListener { if (read() != i) { write(i); dynEdited();
                        Settings.save(); refreshControls() } }
                }
            }
            cells.forEachIndexed { i, c ->
                r.addView(c, LinearLayout.LayoutParams(0, dp(40), 1f)
                    .apply { if (i > 0) leftMargin = dp(6) })
            }
            body.addView(r, stacked(4))
            refreshers.add {
                cells.forEachIndexed { i, c ->
                    val on = read() == i
                    c.background = if (on) EK.rounded(EK.selected(chosen), dpf(8f), chosen, dp(2))
                        else EK.rounded(EK.CARD, dpf(8f), EK.CONTROL_STROKE, dp(1))
                    c.setTextColor(if (on) Color.WHITE else EK.TEXT_SOFT)
                    c.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
                }
            }
        }

        // x1 and x2 hold indexes 0 to 2 into these label lists, not frequencies; each cell's
        // position in the list is the value written.
        splitRow("Low / Mid split", listOf("100 Hz", "150 Hz", "250 Hz"),
            { Settings.mb.x1 }, { Settings.mb = Settings.mb.copy(x1 = it) })
        splitRow("Mid / High split", listOf("2.5 kHz", "4 kHz", "6 kHz"),
            { Settings.mb.x2 }, { Settings.mb = Settings.mb.copy(x2 = it) })

        // One scale of -6 to 6 dB in 0.5 dB steps, 24 steps, shared by all three amounts and
        // centred because it is symmetric.
        val g = linScale(-6f, 6f, 0.5f)
        val lo = valueRow("Low", g, { Settings.mb.lo },
            { Settings.mb = Settings.mb.copy(lo = it); dynEdited() }, { signedDb(it) })
        val md = valueRow("Mid", g, { Settings.mb.md },
            { Settings.mb = Settings.mb.copy(md = it); dynEdited() }, { signedDb(it) })
        val hi = valueRow("High", g, { Settings.mb.hi },
            { Settings.mb = Settings.mb.copy(hi = it); dynEdited() }, { signedDb(it) })
        // The same three rows and explanations are placed either as a three-up grid with one
        // combined note, or stacked with a note under each band.
        if (console) {
            controls(body, 3, listOf(lo, md, hi), 8)
            body.addView(text("Low: slower attack and release, so the bass is held " +
                "smoothly instead of pumping the whole mix. Mid: exactly your Compressor " +
                "settings. High: faster release, so cymbals and air stay open.",
                11f, EK.FAINT), stacked(8))
        } else {
            body.addView(lo, stacked(8))
            body.addView(text("Slower attack and release: the bass is held smoothly " +
                "instead of pumping the whole mix.", 11f, EK.FAINT))
            body.addView(md, stacked(4))
            body.addView(text("Exactly your Compressor settings.", 11f, EK.FAINT))
            body.addView(hi, stacked(4))
            body.addView(text("Faster release: cymbals and air stay open.", 11f, EK.FAINT))
        }
        body.addView(text("Amount: + makes that band work harder.", 11f, EK.FAINT),
            stacked(6))

        // When multiband is off the whole body is dimmed and disabled; the switch sits outside
        // body, so it stays usable for turning the stage back on.
        refreshers.add {
            sw.isChecked = Settings.mb.on
            body.alpha = if (Settings.mb.on) 1f else 0.4f
            setEnabledDeep(body, Settings.mb.on)
        }
        return box
    }

    // ---- Make-up EQ ----

    // One cell per Make-up band: the dial, its name, then its frequency as a
    // small chip that can be tapped to step through the frequencies.
    /**
     * Describes one makeup EQ control: its label, value range, how to read and write the value
     * on a [Makeup], how to show its frequency, and an optional step to the next frequency.
     */
    private class Spec(val label: String, val min: Float, val max: Float,
        val get: (Makeup) -> Float, val set: (Makeup, Float) -> Makeup,
        val freq: (Makeup) -> String, val nextFreq: ((Makeup) -> Makeup)?)

    private fun buildMakeupEq(): View {
        val card = card("mk")
        val head = row()
        head.addView(title("Make-up EQ"), LinearLayout.LayoutParams(0, wrap, 1f))
        val autoLabel = text("Auto level", 12f, EK.TEXT_SOFT).apply {
            setPadding(0, 0, dp(6), 0) }
        head.addView(autoLabel)
        /**
         * Auto level is applied with markChanged false, so toggling it never marks the active
         * preset as edited.
         */
        val sw = switch_("Auto level") { on ->
            if (updating) return@switch_
            Settings.makeup = Settings.makeup.copy(auto = on)
            makeupEdited(markChanged = false); Settings.save()
        }
        head.addView(sw)
        card.addView(head)
        refreshers.add { sw.isChecked = Settings.makeup.auto }

        val row = row().apply { gravity = Gravity.CENTER }
        /**
         * Low Atten is stored positive in la but shown on a negative dial: get negates and set
         * negates back, so a dial at -4 stores la = 4. Each nextFreq cycles an index modulo its
         * number of choices, lbF, mdF and aiF through 0, 1 and 2, and prF through 0 and 1. Low
         * Atten has none, so its chip is not tappable.
         */
        val specs = listOf(
            Spec("Low Boost", 0f, 10f, { it.lb }, { m, v -> m.copy(lb = v) },
                { MakeupEq.lowLabel(it) }, { it.copy(lbF = (it.lbF + 1) % 3) }),
            Spec("Low Atten", -10f, 0f, { -it.la }, { m, v -> m.copy(la = -v) },
                { MakeupEq.attenLabel(it) }, null),
            Spec("Mid", -10f, 10f, { it.md }, { m, v -> m.copy(md = v) },
                { MakeupEq.midLabel(it) }, { it.copy(mdF = (it.mdF + 1) % 3) }),
            Spec("Presence", -10f, 10f, { it.pr }, { m, v -> m.copy(pr = v) },
                { MakeupEq.presLabel(it) }, { it.copy(prF = (it.prF + 1) % 2) }),
            Spec("Air", -10f, 10f, { it.ai }, { m, v -> m.copy(ai = v) },
                { MakeupEq.airLabel(it) }, { it.copy(aiF = (it.aiF + 1) % 3) }),
        )
        for (sp in specs) {
            val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL }
            // Each move writes through sp.set, applies and marks the preset edited; the second
            // callback saves Settings whenever the dial invokes it.
            val dial = Dial(this, sp.min, sp.max, sp.label, { v ->
                Settings.makeup = sp.set(Settings.makeup, v); makeupEdited(markChanged = true)
            }, { Settings.save() }, if (console) mc else EK.GOLD)
            cell.addView(dial, LinearLayout.LayoutParams(dp(58),
                dp(if (console) 74 else 58)))
            cell.addView(text(sp.label, 11f, EK.TEXT_SOFT, true).apply {
                gravity = Gravity.CENTER; maxLines = 1 })
            val fb = text("", 10f, EK.DIM).apply {
                gravity = Gravity.CENTER; setPadding(dp(6), dp(5), dp(6), dp(5))
                background = EK.rounded(EK.CONTROL, dpf(6f), EK.CONTROL_STROKE, dp(1))
            }
            sp.nextFreq?.let { next ->
                fb.isClickable = true; fb.isFocusable = true
                fb.contentDescription = "${sp.label} frequency. Tap to change."
                fb.setOnClickListener {
                    Settings.makeup = next(Settings.makeup)
                    // A frequency change counts as an edit only if the band is audible: its value
                    // is non-zero, or, for Low Boost, Low Atten is non-zero. For example, stepping
                    // Air's frequency while Air is at 0 leaves the preset unmarked.
                    val nudged = sp.get(Settings.makeup) != 0f ||
                        (sp.label == "Low Boost" && Settings.makeup.la != 0f)
                    makeupEdited(markChanged = nudged)
                    Settings.save(); refreshControls()
                }
            }
            cell.addView(fb, LinearLayout.LayoutParams(wrap, wrap).apply { topMargin = dp(3) })
            row.addView(cell, LinearLayout.LayoutParams(0, wrap, 1f))
            // The refresher sets both the dial position and the chip text, so a frequency step or
            // a preset load shows in both.
            refreshers.add { dial.value = sp.get(Settings.makeup); fb.text = sp.freq(Settings.makeup) }
        }
        card.addView(row, stacked(10))
        card.addView(text("After the compressor, before the limiter, like the " +
            "extension. Rest a finger on a dial and drag up or down, double-tap for " +
            "0, tap a frequency to change it. Built-in presets set the dials to 0; " +
            "My presets keep them. Auto level keeps the loudness the same, so you " +
            "hear tone, not level.", 11f, EK.FAINT), stacked(8))
        /**
         * Checked once when the card is built: the warning is added only if the engine is already
         * running and reports no make-up stage, and it is not added or removed later.
         */
        if (!AudioEngine.hasMakeupEq && AudioEngine.isRunning)
            card.addView(text("This phone's audio engine doesn't offer this stage, so " +
                "the dials have no effect here.", 11f, EK.RED_TEXT), stacked(4))
        return card
    }

    // Optionally marks the preset as edited, then pushes the make-up stage live.
    private fun makeupEdited(markChanged: Boolean) {
        if (markChanged) markEdited()
        AudioEngine.applyMakeup()
    }

    // ---- Peak limiter ----

    private fun buildLimiter(): View {
        val card = card("lim")
        val head = row()
        head.addView(title("Peak Limiter", "Limiter"), LinearLayout.LayoutParams(0, wrap, 1f))
        val sw = switch_("Limiter on") { on ->
            if (updating) return@switch_
            Settings.lim = Settings.lim.copy(enabled = on); dynEdited(); Settings.save()
        }
        limSwitch = sw; head.addView(sw)
        card.addView(head)
        // The ceiling runs from -12 to 0 dB in 24 steps. The ratio runs 1 to 20 in whole steps,
        // and its top step is labelled infinity. Attack goes from 0.1 to 50 ms in 0.1 ms steps,
        // 499 in all, and release from 10 to 500 ms in 98 steps; both are stored in seconds.
        controls(card, 3, listOf(
            valueRow("Ceiling", linScale(-12f, 0f, 0.5f), { Settings.lim.ceiling }, {
                Settings.lim = Settings.lim.copy(ceiling = it); dynEdited() }, { "${num(it)} dB" }),
            valueRow("Ratio", linScale(1f, 20f, 1f), { Settings.lim.ratio }, {
                Settings.lim = Settings.lim.copy(ratio = it); dynEdited() },
                { if (it >= 20f) "\u221e" else "${num(it)}:1" }),
            valueRow("Attack", linScale(0.1f, 50f, 0.1f), { Settings.lim.attack * 1000f }, {
                Settings.lim = Settings.lim.copy(attack = it / 1000f); dynEdited() }, { "${num(it)} ms" }),
            valueRow("Release", linScale(10f, 500f, 5f), { Settings.lim.release * 1000f }, {
                Settings.lim = Settings.lim.copy(release = it / 1000f); dynEdited() }, { "${it.roundToInt()} ms" }),
            valueRow("Makeup", linScale(-24f, 24f, 0.5f), { Settings.lim.makeup }, {
                Settings.lim = Settings.lim.copy(makeup = it); dynEdited() }, { signedDb(it) }),
        ))
        card.addView(text("Makeup drives into the limiter, so peaks stay at the ceiling (like the extension). "
            + "On the phone the ceiling is never above \u22121 dB; below \u221e, or switched off, a "
            + "brickwall safety limit still guards \u22121 dB.", 11f, EK.FAINT), stacked(4))

        // How hard the limiter is driven; 100% = no change. Presets never change it.
        val preRow = valueRow("Pre-Limiter Volume", linScale(0f, 125f, 1f), { Settings.preLimPct.toFloat() }, {
            setPreLim(it.roundToInt()) }, { "${it.roundToInt()}%" })
        // The scale has one step per percent, so in console mode a knob reset to step 100 means
        // 100 %. Otherwise the label takes a double tap, as EQ gain does.
        if (console) (preRow.getChildAt(1) as? Knob)?.resetTo = 100 else {
            val preLabel = preRow.getChildAt(0) as? TextView
            if (preLabel != null) {
                preLabel.setTextColor(EK.GOLD)
                preLabel.setOnClickListener { }
                val preGd = GestureDetector(this,
                    object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            if (Settings.preLimPct != 100) {
                                setPreLim(100); Settings.save(); refreshControls()
                            }
                            return true
                        }
                    })
                preLabel.setOnTouchListener { _, ev -> preGd.onTouchEvent(ev); false }
            }
        }
        card.addView(preRow, stacked(10))
        card.addView(text((if (console) "Double-tap the knob for 100%. "
            else "Double-tap \"Pre-Limiter Volume\" for 100%. ") +
            "100% = no change. It only sets how hard the limiter is driven; presets never change it. " +
            "The Master Volume on the main screen now comes after the limiter.",
            11f, EK.FAINT).also { if (console) it.gravity = Gravity.CENTER }, stacked(2))
        return card
    }

    /**
     * Only positive values get a plus sign: 2.5 gives "+2.5 dB", 0 gives "0 dB" and -3 gives "-3
     * dB".
     */
    private fun signedDb(v: Float): String = (if (v > 0) "+" else "") + "${num(v)} dB"

    // linear scale for a plain dB / percent slider
    private fun linScale(min: Float, max: Float, step: Float, ): Scale {
        val steps = ((max - min) / step).roundToInt()
        return Scale(steps, { p -> p * step + min }, { v -> ((v - min) / step).roundToInt().coerceIn(0, steps) })
    }

    // logarithmic scale for frequency / Q (filter moves go geometrically)
    private fun logScale(min: Float, max: Float, steps: Int): Scale {
        val lmin = ln(min.toDouble()); val lmax = ln(max.toDouble())
        return Scale(steps, { p -> exp(lmin + (lmax - lmin) * p / steps).toFloat() },
            { v -> (((ln(v.coerceIn(min, max).toDouble()) - lmin) / (lmax - lmin)) * steps).roundToInt().coerceIn(0, steps) })
    }

    /**
     * steps is the slider's highest position; toValue and toStep convert between a position and
     * the setting's value.
     */
    private class Scale(val steps: Int, val toValue: (Int) -> Float, val toStep: (Float) -> Int)

    /**
     * Builds one bound control. The slider shows fmt of its current position, only user moves call
     * write, and a refresher reads Settings back into the position and the label. It returns
     * either a knob cell or a label, slider and value row, so callers that reach into its children
     * must check the type.
     */
    private fun valueRow(label: String, scale: Scale, read: () -> Float,
        write: (Float) -> Unit, fmt: (Float) -> String): LinearLayout {
        val valueTv = text("", 13f, EK.BLUE_LIGHT).apply { gravity = Gravity.END }
        // A scale running from -x to +x is drawn centred on 0.
        val lo = scale.toValue(0)
        val symmetric = lo < 0f &&
            kotlin.math.abs(scale.toValue(scale.steps) + lo) < 1e-3f
        val seek = slider(scale.steps, centered = symmetric) { p, fromUser ->
            val v = scale.toValue(p)
            // Only user moves write back; refreshControls() sets `updating`.
            if (fromUser && !updating) write(v)
            valueTv.text = fmt(v)
        }
        /**
         * The slider gets the stored value rounded to the nearest step, but the label formats the
         * exact stored value.
         */
        refreshers.add { val v = read(); seek.progress = scale.toStep(v); valueTv.text = fmt(v) }
        // Console: the dial IS the value, so the row is a small cell.
        if (console) {
            // A centred knob resets to 0 on double-tap.
            if (symmetric) (seek as? Knob)?.resetTo = scale.toStep(0f)
            return knobCell(label, seek, valueTv)
        }
        return row().apply {
            addView(text(label, 13f, EK.TEXT_SOFT), LinearLayout.LayoutParams(dp(74), wrap))
            addView(seek, LinearLayout.LayoutParams(0, wrap, 1f))
            addView(valueTv, LinearLayout.LayoutParams(dp(72), wrap))
        }
    }

    /**
     * Rounds to one decimal and drops a trailing .0: 2.96 gives "3" and 2.94 gives "2.9".
     */
    private fun num(v: Float): String {
        val r = (v * 10).roundToInt() / 10f
        return if (r % 1f == 0f) r.toInt().toString() else r.toString()
    }
    /**
     * Rounds more coarsely as frequency rises: to 0.5 Hz below 100, to whole Hz below 1000, to 10
     * Hz below 10000 and to 100 Hz above. For example, 632.46 becomes 632 and 4567 becomes 4570.
     */
    private fun roundFreq(f: Float): Float = when { f < 100 -> (f * 2).roundToInt() / 2f; f < 1000 -> f.roundToInt().toFloat();
        f < 10000 -> (f / 10).roundToInt() * 10f; else -> (f / 100).roundToInt() * 100f }

    /**
     * Falls back to the raw type string when the stored type is not in typeNames.
     */
    private fun typeLabel(t: String) = typeNames.firstOrNull { it.first == t }?.second ?: t
    /**
     * Pairs each stored filter type with its display name; the list order is also the order of the
     * chooser dialog, whose chosen index maps back through this list.
     */
    private val typeNames = listOf("peaking" to "Peaking", "lowshelf" to "Low shelf", "highshelf" to "High shelf",
        "lowpass" to "Low-pass", "highpass" to "High-pass", "notch" to "Notch", "allpass" to "Allpass")

    // ---- mutations ----

    private fun markEdited() { if (!Settings.edited && Settings.activePreset != null) { Settings.edited = true; refreshHeader() } }

    /** Coalesce rapid slider seeks into one EQ push (no per-tick disk write). */
    private fun eqEdited() {
        markEdited()
        // Schedules at most one applyEq per 40 ms window, while the curve is redrawn at once, so
        // the view stays current even though the engine push lags.
        if (!eqPending) { eqPending = true; handler.postDelayed(pushEq, 40) }
        eqView.invalidate()
    }

    /** Filter / dynamics edits are discrete — apply immediately. */
    private fun dynEdited() { markEdited(); AudioEngine.applyDynamics() }

    /**
     * Pads a short param list with DEFAULT_PARAM entries up to six bands before replacing band i,
     * so index i exists. The whole list is then assigned back to Settings.param, and the push is
     * coalesced like graphic EQ edits.
     */
    private fun setBand(i: Int, change: (ParamBand) -> ParamBand) {
        val list = Settings.param.toMutableList()
        while (list.size < 6) list.add(DEFAULT_PARAM[list.size])
        list[i] = change(list[i]); Settings.param = list; eqEdited()
    }

    private fun toggleMute(i: Int) { Settings.paramMuted[i] = !Settings.paramMuted[i]; muteSoloChanged() }
    private fun toggleSolo(i: Int) { Settings.paramSoloed[i] = !Settings.paramSoloed[i]; muteSoloChanged() }
    /**
     * Applies at once rather than through the coalescer, then saves and refreshes, so the M and S
     * styling and the band dimming follow the change.
     */
    private fun muteSoloChanged() { AudioEngine.applyEq(); Settings.save(); refreshControls(); eqView.invalidate() }

    /**
     * checked is -1 when the stored type is not listed, so no item starts ticked. Picking an item
     * writes the type, saves, refreshes the enabled state of the gain and Q rows, and closes the
     * dialog.
     */
    private fun chooseType(i: Int) {
        val labels = typeNames.map { it.second }.toTypedArray()
        val checked = typeNames.indexOfFirst { it.first == Settings.param[i].type }
        AlertDialog.Builder(this).setTitle("Band ${i + 1} filter type")
            .setSingleChoiceItems(labels, checked) { d, which ->
                setBand(i) { b -> b.copy(type = typeNames[which].first) }
                Settings.save(); refreshControls(); d.dismiss() }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The array is copied, because nudge, flatten and undo change Settings.eq in place. Past 30
     * entries the oldest snapshot is dropped.
     */
    private fun pushUndo() {
        undo.add(Settings.eq.copyOf()); if (undo.size > 30) undo.removeAt(0)
    }
    /**
     * copyInto writes into the existing Settings.eq array instead of replacing it, so anything
     * holding that array sees the restored values. Nothing happens when the stack is empty.
     */
    private fun undoEq() {
        val prev = undo.removeLastOrNull() ?: return
        prev.copyInto(Settings.eq); eqEdited(); Settings.save(); refreshSelected()
    }
    /**
     * Returns early when every band is already 0, so flattening a flat curve adds no undo entry.
     */
    private fun flattenEq() {
        if (Settings.eq.all { it == 0f }) return
        pushUndo(); Settings.eq.fill(0f); eqEdited(); Settings.save(); refreshSelected()
    }
    /**
     * Clamps to ±12 dB and skips the undo snapshot when the clamp leaves the value unchanged. For
     * example, 11.8 + 0.5 becomes 12, and a second press at 12 does nothing.
     */
    private fun nudge(db: Float) {
        val i = eqView.getSelectedBand()
        if (i !in Settings.eq.indices) return
        val newV = (Settings.eq[i] + db).coerceIn(-12f, 12f)
        if (newV == Settings.eq[i]) return
        pushUndo(); Settings.eq[i] = newV; eqEdited(); Settings.save(); refreshSelected()
    }
    /**
     * The prompt names the active preset without its " (edited)" suffix, or the default sound when
     * no preset is active. On confirm the graphic EQ is snapshotted first, so that part of a
     * revert can still be undone, and then every stage is applied, saved and redrawn.
     */
    private fun confirmRevert() {
        val what = if (Settings.activePreset == null) "the default sound"
            else "\"${Settings.soundLabel().removeSuffix(" (edited)")}\" as saved"
        confirm("Undo all Advanced changes and go back to $what?") {
            pushUndo(); Settings.revertToPreset()
            AudioEngine.applyAll()
            Settings.save(); refreshAll() }
    }

    // Sets the pre-limiter volume and pushes the new drive live.
    private fun setPreLim(pct: Int) {
        Settings.preLimPct = pct.coerceIn(0, 125)
        AudioEngine.applyDynamics()
    }

    // ---- live binding ----

    private fun refreshAll() {
        refreshHeader(); refreshPower(); refreshControls(); refreshSelected(); eqView.invalidate()
    }
    /**
     * updating stays raised for the whole pass, so the switch and slider callbacks set off by
     * these assignments return without writing.
     */
    private fun refreshControls() {
        updating = true
        compSwitch.isChecked = Settings.comp.enabled
        limSwitch.isChecked = Settings.lim.enabled
        for (r in refreshers) r()
        updating = false
    }
    private fun refreshHeader() { presetText.text = "Preset: ${Settings.soundLabel()}" }
    /**
     * Shows the selected band's frequency from BANDS_HZ together with its gain, or a prompt when
     * the selection is not a valid band.
     */
    private fun refreshSelected() {
        val i = eqView.getSelectedBand()
        selectedText.text = if (i in Settings.eq.indices) "${EqCurveView.hzLabel(AudioEngine.BANDS_HZ[i])}   ${EqCurveView.dbLabel(Settings.eq[i])}" else "Tap a band"
        eqView.invalidate()
    }
    /**
     * Called from onStart and on every engine change, so the button shows the engine's real state
     * rather than the last tap.
     */
    private fun refreshPower() {
        val on = AudioEngine.isRunning
        powerButton.background = if (on) EK.rounded(EK.GREEN, dpf(10f))
            else EK.rounded(EK.MONO_BG, dpf(10f), EK.RED, dp(2))
        powerIcon.setColor(if (on) Color.WHITE else EK.RED)
        // Describe the action the button takes, not the icon.
        powerButton.contentDescription = if (on) "Turn Even Keel off" else "Turn Even Keel on"
    }
}
