/*
 * Checks that state survives a simulated restart and that an older stored format migrates on
 * launch. newProcess clears Settings' private loaded flag and overwrites in-memory values, so the
 * next launch has to read everything back from preferences.
 */
package com.evdelix.audiopro

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    /** A new process: the singletons forget what they loaded, the stored state stays. */
    private fun newProcess() {
        // The private static flag is cleared by reflection, so the next launch loads again.
        Settings::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        // The in-memory values are overwritten so the assertions below can only pass if they were
        // reloaded.
        Settings.theme = "classic"; Settings.volumePct = 0; Themes.set("classic")
    }

    @Test fun `first start seeds the defaults and a later start restores the saved state`() {
        val main = launch<MainActivity>()
        assertTrue(all<TextView>(main.window.decorView).any { it.text == "FM" })
        // A first start seeds three default user slots.
        assertEquals(listOf("FM+", "FM HD2+", "FMHD3"), Settings.userPresets.take(3).map { it?.name })
        main.click("Jazz")
        main.click("Midnight")
        Settings.volumePct = 250; Settings.save()

        newProcess()
        launch<MainActivity>()
        assertEquals("Jazz", Settings.soundLabel())
        assertEquals(250, Settings.volumePct)
        assertEquals("gc-midnight", Themes.current.id)
    }

    @Test fun `an old saved state migrates`() {
        val v4 = """{"v":4,"activePreset":"","trim":2.3,"comp":{"makeup":1.0},"user":[{"name":"Mine","trim":1.5}]}"""
        app.getSharedPreferences("even_keel", 0).edit().putString("state_v1", v4).commit()
        launch<MainActivity>()
        // Migration keeps "Mine", then "FMHD3", and leaves the third slot empty.
        assertEquals(listOf("Mine", "FMHD3", null), Settings.userPresets.take(3).map { it?.name })
        assertEquals(0f, Settings.userPresets[0]!!.trim)
        assertEquals(3.5f, Settings.comp.makeup)      // the custom trim folded into the makeup
        assertEquals(0f, Settings.trim)
        // The empty stored activePreset loads as no preset, shown as "Custom".
        assertEquals("Custom", Settings.soundLabel())
    }
}
