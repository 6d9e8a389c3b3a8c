/*
 * The main screen, built in code with EkActivity's helpers like the Advanced screen: the header with
 * the power button, the built-in presets, My Presets, the master strip, the leveler, the listening
 * device, and the display settings (input meters, theme). Each control writes Settings, pushes the
 * stage it changes to AudioEngine and saves. Refreshers re-read Settings into the controls with
 * the updating flag raised, so a programmatic change is never written back as a user edit.
 */
package com.evdelix.audiopro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class MainActivity : EkActivity() {

    private lateinit var soundText: TextView
    private lateinit var errorText: TextView
    private lateinit var levelerText: TextView
    private lateinit var powerButton: ImageButton
    private lateinit var powerIcon: StrokeIcon

    private val refreshers = ArrayList<() -> Unit>()
    private var updating = false
    private val handler = Handler(Looper.getMainLooper())
    private val onEngineChanged = { refreshPower() }

    /** Shows the leveler's state twice a second while the screen is visible. */
    private val levelerTicker = object : Runnable {
        override fun run() { refreshLeveler(); handler.postDelayed(this, 500) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Settings.load(this)
        supportActionBar?.hide()
        build()
    }

    /** (Re)builds the whole screen for the current theme. */
    private fun build() {
        prepareTheme()
        refreshers.clear()
        setContentView(buildUi())
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = Themes.current.light
            isAppearanceLightNavigationBars = Themes.current.light
        }
    }

    override fun onStart() {
        super.onStart()
        AudioEngine.addListener(onEngineChanged)
        refreshAll()
        handler.post(levelerTicker)
    }

    override fun onStop() {
        handler.removeCallbacks(levelerTicker)
        AudioEngine.removeListener(onEngineChanged)
        Settings.save()
        super.onStop()
    }

    private fun buildUi(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(buildHeader())
        modules(root, listOf(buildPresets(), buildMyPresets(), buildMaster(), buildLeveler(),
            buildListening(), buildDisplay()))
        val foot = row()
        foot.addView(footButton(Icons.CHEVRON, "Advanced") {
            startActivity(Intent(this, AdvancedActivity::class.java)) }, LinearLayout.LayoutParams(0, dp(48), 1f))
        foot.addView(footButton(Icons.RESET, "Reset all") { confirmResetAll() },
            LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(8) })
        root.addView(foot, stacked(12))
        if (Tips.ENABLED) root.addView(footButton(Icons.HEART, "Leave a tip") {
            Tips.buy(this, 1) { r -> if (r != Tips.Result.THANKS) errorText.text = "Tip: ${r.name.lowercase()}" }
        }, stacked(8, 48))
        return screen(root, 16)
    }

    private fun footButton(icon: String, label: String, onClick: () -> Unit) = button(label, onClick).apply {
        setCompoundDrawablesRelative(StrokeIcon(icon, EK.TEAL).apply { setBounds(0, 0, dp(18), dp(18)) }, null, null, null)
        compoundDrawablePadding = dp(6)
        textSize = 14f; setTextColor(EK.TEXT)
    }

    private fun buildHeader(): View {
        val header = bar(row(), 8)
        if (console) header.addView(ImageView(this).apply { setImageBitmap(ConsoleArt.emblem) },
            LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(8) })
        val label = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        label.addView(text("Even Keel", 20f, EK.LOGO, true))
        soundText = text("", 12f, EK.DIM).apply { maxLines = 1 }
        label.addView(soundText)
        errorText = text("", 11f, EK.RED_TEXT).apply { visibility = View.GONE }
        label.addView(errorText)
        header.addView(label, LinearLayout.LayoutParams(0, wrap, 1f))
        header.addView(iconButton(Icons.HELP, EK.TEAL, EK.TEAL_BG, EK.TEAL_STROKE, "Help") { showHelp() },
            LinearLayout.LayoutParams(dp(40), dp(40)))
        powerIcon = StrokeIcon(Icons.POWER, Color.WHITE, 2.4f)
        powerButton = ImageButton(this).apply {
            setImageDrawable(powerIcon)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { if (AudioEngine.isRunning) EngineService.stop(this@MainActivity) else turnOn() }
        }
        header.addView(powerButton, LinearLayout.LayoutParams(dp(52), dp(40)).apply { leftMargin = dp(6) })
        return header
    }

    /** Asks for what the engine needs (notifications; record-audio for the leveler), then starts it. */
    private fun turnOn() {
        val want = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
        if (Settings.levOn) want += Manifest.permission.RECORD_AUDIO
        askFor(want)
        EngineService.start(this)
    }

    private fun askFor(perms: List<String>) {
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    /** With the microphone allowed, the running engine's leveler can start. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (AudioEngine.isRunning && Settings.levOn && !AutoNormalize.isRunning) EngineService.start(this)
    }

    // ---- presets ----

    private fun buildPresets(): View {
        val card = card("pre")
        card.addView(title("Presets"))
        for (line in PRESETS.chunked(4)) {
            val r = row()
            for (p in line) {
                val tile = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(4), dp(8), dp(4), dp(6))
                    isClickable = true; isFocusable = true; contentDescription = p.label
                    setOnClickListener { soundChanged { Settings.applyPreset(p.id) } }
                }
                tile.addView(ImageView(this).apply { setImageDrawable(StrokeIcon(p.icon, p.color)) },
                    LinearLayout.LayoutParams(dp(26), dp(26)))
                val label = text(p.label, 11f, EK.TEXT_SOFT).apply { gravity = Gravity.CENTER; maxLines = 1 }
                tile.addView(label)
                r.addView(tile, LinearLayout.LayoutParams(0, wrap, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
                refreshers.add {
                    val on = Settings.activePreset == p.id
                    tile.background = if (on) EK.rounded(EK.selected(p.color), dpf(10f), p.color, dp(2))
                        else EK.rounded(EK.CONTROL, dpf(10f), EK.CONTROL_STROKE, dp(1))
                    label.setTextColor(if (on) Color.WHITE else EK.TEXT_SOFT)
                    label.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
                }
            }
            repeat(4 - line.size) { r.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f)) }
            card.addView(r, stacked(6))
        }
        return card
    }

    private fun buildMyPresets(): View {
        val card = card("out")
        card.addView(title("My Presets"))
        val chosen = mc
        card.addView(text("Tap to apply \u00b7 Long-press to rename or clear \u00b7 Tap an empty slot to save the current sound there",
            11f, EK.FAINT), stacked(2))
        for (line in (0 until USER_SLOTS).chunked(2)) {
            val r = row()
            for (slot in line) {
                val cell = text("", 13f, EK.TEXT_SOFT).apply {
                    gravity = Gravity.CENTER_VERTICAL; maxLines = 1; setPadding(dp(10), 0, dp(10), 0)
                    isClickable = true; isFocusable = true
                    setOnClickListener {
                        if (Settings.userPresets[slot] == null) saveToMyPresets(slot) { refreshAll() }
                        else soundChanged { Settings.applyUserPreset(slot) }
                    }
                    setOnLongClickListener { if (Settings.userPresets[slot] != null) slotMenu(slot); true }
                }
                r.addView(cell, LinearLayout.LayoutParams(0, dp(42), 1f).apply { if (slot % 2 == 1) leftMargin = dp(6) })
                refreshers.add {
                    val u = Settings.userPresets[slot]
                    val on = Settings.activePreset == "user$slot"
                    cell.text = "${slot + 1}. ${u?.name ?: "+ Save here"}"
                    cell.setTextColor(if (u == null) EK.FAINT else if (on) Color.WHITE else EK.TEXT_SOFT)
                    cell.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
                    cell.background = if (on) EK.rounded(EK.selected(chosen), dpf(10f), chosen, dp(2))
                        else EK.rounded(EK.CONTROL, dpf(10f), EK.CONTROL_STROKE, dp(1))
                }
            }
            card.addView(r, stacked(6))
        }
        return card
    }

    private fun slotMenu(slot: Int) {
        val name = Settings.userPresets[slot]?.name ?: return
        AlertDialog.Builder(this).setTitle(name)
            .setItems(arrayOf("Rename", "Clear")) { _, which ->
                if (which == 0) rename(slot, name)
                else confirm("Clear \"$name\" from My Presets?") {
                    Settings.clearUserPreset(slot); Settings.save(); refreshAll() }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun rename(slot: Int, old: String) {
        val input = EditText(this).apply { setSingleLine(); setText(old); selectAll() }
        AlertDialog.Builder(this).setTitle("Rename").setView(input)
            .setPositiveButton("Rename") { _, _ ->
                val n = input.text.toString().trim()
                if (n.isNotEmpty()) { Settings.renameUserPreset(slot, n); Settings.save(); refreshAll() }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** A whole-sound change: apply it, push every stage, save and refresh. */
    private fun soundChanged(change: () -> Unit) {
        change(); AudioEngine.applyAll(); Settings.save(); refreshAll()
    }

    // ---- master strip ----

    private fun buildMaster(): View {
        val card = card("out")
        card.addView(title("Master"))
        val vol = valueRow("Volume", 500, { Settings.volumePct.toFloat() }, { it.toFloat() }, {
            Settings.volumePct = it.roundToInt(); AudioEngine.applyDynamics() }, { "${it.roundToInt()}%" })
        val swallow = Ref.BooleanRef()
        val volLabel = vol.getChildAt(0) as? TextView
        if (volLabel != null) {
            volLabel.setTextColor(EK.GOLD)
            val gd = GestureDetector(this, DoubleTapListener(swallow, {
                Settings.volumePct = 100; AudioEngine.applyDynamics(); Settings.save(); refreshControls() }, volLabel))
            volLabel.setOnTouchListener { _, ev -> swallow.element = false; gd.onTouchEvent(ev); swallow.element }
            volLabel.isClickable = true
        }
        val bal = valueRow("Balance", 40, { Settings.balance }, { it / 20f - 1f }, {
            Settings.balance = it; AudioEngine.applyDynamics() }, { b ->
            when { b < -0.001f -> "L ${(-b * 100).roundToInt()}%"; b > 0.001f -> "R ${(b * 100).roundToInt()}%"; else -> "Centre" } })
        controls(card, 2, listOf(vol, bal))
        card.addView(text(if (console) "Volume 0\u2013500%, after the limiter." else
            "Volume 0\u2013500%, after the limiter. Double-tap \"Volume\" for 100%.", 11f, EK.FAINT), stacked(4))
        return card
    }

    /**
     * One bound control: a slider of [steps] steps whose position maps to a value through [toValue]
     * (and back by rounding), shown by [fmt]; user moves [write] the value and save.
     */
    private fun valueRow(label: String, steps: Int, read: () -> Float, toValue: (Int) -> Float,
                         write: (Float) -> Unit, fmt: (Float) -> String): LinearLayout {
        val valueTv = text("", 13f, EK.BLUE_LIGHT).apply { gravity = Gravity.END }
        val lo = toValue(0)
        val seek = slider(steps, centered = lo < 0f && toValue(steps) == -lo) { p, fromUser ->
            val v = toValue(p)
            if (fromUser && !updating) { write(v); Settings.save() }
            valueTv.text = fmt(v)
        }
        refreshers.add {
            val v = read()
            seek.progress = (0..steps).minByOrNull { kotlin.math.abs(toValue(it) - v) } ?: 0
            valueTv.text = fmt(v)
        }
        if (console) return knobCell(label, seek, valueTv)
        return row().apply {
            addView(text(label, 13f, EK.TEXT_SOFT), LinearLayout.LayoutParams(dp(74), wrap))
            addView(seek, LinearLayout.LayoutParams(0, wrap, 1f))
            addView(valueTv, LinearLayout.LayoutParams(dp(72), wrap))
        }
    }

    /** 2.0 gives "2", 0.25 stays "0.25". */
    private fun num(v: Float) = if (v % 1f == 0f) v.toInt().toString() else v.toString()

    // ---- leveler ----

    private fun buildLeveler(): View {
        val card = card("lev")
        val head = row()
        head.addView(title("Leveler"), LinearLayout.LayoutParams(0, wrap, 1f))
        val sw = switch_("Leveler on") { on ->
            if (updating) return@switch_
            Settings.levOn = on; Settings.save()
            if (!on) AutoNormalize.stop()
            else if (AudioEngine.isRunning) { askFor(listOf(Manifest.permission.RECORD_AUDIO)); EngineService.start(this) }
            refreshLeveler()
        }
        head.addView(sw)
        card.addView(head)
        refreshers.add { sw.isChecked = Settings.levOn }
        levelerText = text("", 12f, EK.TEAL_LIGHT)
        card.addView(levelerText, stacked(4))
        controls(card, 3, listOf(
            valueRow("Target", 32, { Settings.normTarget }, { it / 2f - 24f }, { Settings.normTarget = it }, { "${num(it)} LUFS" }),
            valueRow("Density", 20, { Settings.density.toFloat() }, { it * 5f }, { Settings.density = it.roundToInt() }, {
                "${it.roundToInt()}%" }),
            valueRow("Range", 8, { Settings.levRange }, { it / 4f }, { Settings.levRange = it }, { "\u00b1${num(it)} dB" }),
        ))
        card.addView(text("Speed", 12f, EK.DIM), stacked(8))
        card.addView(choiceRow(listOf("Fast", "Medium", "Slow"), { Settings.levSpeed }) { Settings.levSpeed = it }, stacked(4))
        card.addView(text("Measures what plays, then holds a gain that brings it to the target. Density lifts " +
            "very dynamic music a little more; Range lets the gain follow the music within that many dB.",
            11f, EK.FAINT), stacked(8))
        return card
    }

    /** Mutually exclusive cells; tapping one writes its index, saves and refreshes. */
    private fun choiceRow(labels: List<String>, read: () -> Int, write: (Int) -> Unit): View {
        val chosen = mc
        val r = row()
        val cells = labels.mapIndexed { i, l ->
            text(l, 12f, EK.TEXT_SOFT).apply {
                gravity = Gravity.CENTER; maxLines = 1; isClickable = true; isFocusable = true
                setOnClickListener { if (read() != i) { write(i); Settings.save(); refreshControls() } }
            }
        }
        cells.forEachIndexed { i, c -> r.addView(c, LinearLayout.LayoutParams(0, dp(40), 1f).apply { if (i > 0) leftMargin = dp(6) }) }
        refreshers.add {
            cells.forEachIndexed { i, c ->
                val on = read() == i
                c.background = if (on) EK.rounded(EK.selected(chosen), dpf(8f), chosen, dp(2))
                    else EK.rounded(EK.CARD, dpf(8f), EK.CONTROL_STROKE, dp(1))
                c.setTextColor(if (on) Color.WHITE else EK.TEXT_SOFT)
                c.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            }
        }
        return r
    }

    // ---- listening device ----

    private fun buildListening(): View {
        val card = card("lis")
        card.addView(title("Listening device", "Listening"))
        val keys = listOf<String?>(null) + Listening.OPTIONS.map { it.key }
        val labels = listOf("None") + Listening.OPTIONS.map { it.label }
        for (line in keys.indices.chunked(3)) {
            card.addView(choiceRow(line.map { labels[it] }, { line.indexOf(keys.indexOf(Settings.listeningOn)) }) {
                Settings.listeningOn = keys[line[it]]; AudioEngine.applyEq() }, stacked(6))
        }
        card.addView(text("Strength", 12f, EK.DIM), stacked(8))
        card.addView(choiceRow(Listening.STRENGTHS.map { it.second },
            { Listening.STRENGTHS.indexOfFirst { it.first == Settings.listenStrength } }) {
            Settings.listenStrength = Listening.STRENGTHS[it].first; AudioEngine.applyEq() }, stacked(4))
        return card
    }

    // ---- display ----

    private fun buildDisplay(): View {
        val card = card("met")
        val head = row()
        head.addView(title("Show input meters", "Meters"), LinearLayout.LayoutParams(0, wrap, 1f))
        val sw = switch_("Show input meters") { on ->
            if (updating) return@switch_
            Settings.showMeters = on; Settings.save()
            if (on) askFor(listOf(Manifest.permission.RECORD_AUDIO))
        }
        head.addView(sw)
        card.addView(head)
        card.addView(text("On the Advanced screen; needs the microphone permission to read the sound level.",
            11f, EK.FAINT))
        refreshers.add { sw.isChecked = Settings.showMeters }
        card.addView(text("Theme", 12f, EK.DIM), stacked(10))
        for ((group, themes) in Themes.ALL.groupBy { it.group }) {
            if (group.isNotEmpty()) card.addView(text(group, 11f, EK.FAINT), stacked(6))
            for (line in themes.chunked(6)) {
                val r = row()
                for (p in line) {
                    val dot = SplitDot(this, p).apply {
                        chosen = p.id == Themes.current.id
                        contentDescription = p.name
                        isClickable = true; isFocusable = true
                        setOnClickListener { chooseTheme(p.id) }
                    }
                    r.addView(dot, LinearLayout.LayoutParams(0, dp(44), 1f))
                }
                repeat(6 - line.size) { r.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f)) }
                card.addView(r, stacked(4))
            }
        }
        return card
    }

    private fun chooseTheme(id: String) {
        if (id == Themes.current.id) return
        Settings.theme = id; Themes.set(id); Settings.save()
        build(); refreshAll()
    }

    private fun confirmResetAll() {
        confirm("Reset the master strip and the sound to their defaults (preset FM)? My Presets and the theme stay.") {
            soundChanged { Settings.resetAll() }
        }
    }

    // ---- live binding ----

    private fun refreshAll() { refreshHeader(); refreshPower(); refreshControls(); refreshLeveler() }

    private fun refreshControls() {
        updating = true
        for (r in refreshers) r()
        updating = false
    }

    private fun refreshHeader() { soundText.text = Settings.soundLabel() }

    private fun refreshPower() {
        val on = AudioEngine.isRunning
        powerButton.background = if (on) EK.rounded(EK.GREEN, dpf(10f)) else EK.rounded(EK.MONO_BG, dpf(10f), EK.RED, dp(2))
        powerIcon.setColor(if (on) Color.WHITE else EK.RED)
        powerButton.contentDescription = if (on) "Turn Even Keel off" else "Turn Even Keel on"
        val err = if (on) null else AudioEngine.lastError
        errorText.text = err?.let { "The sound engine could not start: $it" } ?: ""
        errorText.visibility = if (err != null) View.VISIBLE else View.GONE
        refreshLeveler()
    }

    private fun refreshLeveler() {
        levelerText.text = when {
            !Settings.levOn -> "Off"
            !AudioEngine.isRunning -> "Starts when Even Keel is on"
            !AutoNormalize.isRunning -> "Not running (it needs the microphone permission to read the level)"
            else -> "%s \u00b7 gain %+.1f dB".format(AutoNormalize.phase.name.lowercase()
                .replaceFirstChar { it.uppercase() }, AutoNormalize.gainDb)
        }
    }
}
