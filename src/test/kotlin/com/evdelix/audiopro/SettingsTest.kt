/*
 * Exercises the Settings singleton directly, with no screen, covering built-in and user presets,
 * revert, clearing a slot, and loading stored state. Stored state lives in the "even_keel"
 * preferences under "state_v1". Load pulls out-of-range or unknown values back to their limits or
 * defaults.
 */
package com.evdelix.audiopro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsTest : AppTest() {

    @Test fun `applying a preset replaces the sound, keeps the make-up picks and clears edits, mute and solo`() {
        Settings.load(app)
        // The non-default loudness is set alongside the picks lbF and auto.
        Settings.makeup = Makeup(lb = 4f, lbF = 2, auto = false)
        Settings.paramMuted[1] = true; Settings.paramSoloed[2] = true; Settings.edited = true
        Settings.applyPreset("night")
        assertEquals("Night", Settings.soundLabel())
        // The preset resets lb to its default but keeps the lbF and auto picks.
        assertEquals(Makeup(lbF = 2, auto = false), Settings.makeup)
        assertFalse(Settings.paramMuted.any { it } || Settings.paramSoloed.any { it })
        assertEquals(0.15f, Settings.clipper)
        // An unknown preset id leaves the current sound untouched.
        Settings.applyPreset("nope")
        assertEquals("Night", Settings.soundLabel())
        Settings.edited = true
        // Setting the edited flag appends " (edited)" to the label.
        assertEquals("Night (edited)", Settings.soundLabel())
    }

    @Test fun `a user preset fills what it lacks, and revert goes back to the slot or to neutral`() {
        Settings.load(app)
        // This slot stores no clipper or make-up, so defaults fill them in. The clipper comes out
        // as 0.1.
        Settings.applyUserPreset(0)                      // FM+: no make-up, no clipper stored
        assertEquals(0.1f, Settings.clipper)
        assertEquals(DEFAULT_USER_PRESETS[0].comp, Settings.comp)
        Settings.eq.fill(5f); Settings.edited = true
        // With a user slot active, revert reloads that slot's EQ and clears the edit.
        Settings.revertToPreset()
        assertEquals(DEFAULT_USER_PRESETS[0].eq.toList(), Settings.eq.toList())
        assertEquals("FM+", Settings.soundLabel())

        Settings.clearUserPreset(0)
        assertNull(Settings.activePreset)
        assertEquals("Custom", Settings.soundLabel())
        Settings.eq.fill(5f)
        // With no active preset, revert goes to neutral: a flat EQ and DEFAULT_PARAM.
        Settings.revertToPreset()
        assertEquals(0f, Settings.eq.max())
        assertEquals(DEFAULT_PARAM, Settings.param)
    }

    @Test fun `a stored state is read back within its ranges`() {
        val raw = """{"v":8,"volumePct":900,"normTarget":-40,"listeningOn":"radio","listenStrength":1.5,"balance":3,
            "activePreset":"user7","mb":{"on":true,"x1":9,"lo":20},"makeup":{"prF":2,"md":-30}}"""
        app.getSharedPreferences("even_keel", 0).edit().putString("state_v1", raw).commit()
        // Clamping on load: volume 900 becomes 500, target −40 becomes −24, the unknown device
        // "radio" becomes null, strength 1.5 becomes 1 and balance 3 becomes 1.
        Settings.load(app)
        assertEquals(500, Settings.volumePct)
        assertEquals(-24f, Settings.normTarget)
        assertNull(Settings.listeningOn)
        assertEquals(1f, Settings.listenStrength)
        assertEquals(1f, Settings.balance)
        // Out-of-range multiband values are pulled back into range, and the on flag stays true.
        assertEquals(MultiBand(true, 2, 1, 6f, 0f, 0f), Settings.mb)
        // Make-up md −30 is raised to −10, and prF 2 is lowered to 1.
        assertEquals(Makeup(md = -10f, prF = 1), Settings.makeup)
        // "user7" points at the eighth slot, which is empty, so the label is "Custom".
        assertEquals("Custom", Settings.soundLabel())    // slot 8 is empty
    }
}
