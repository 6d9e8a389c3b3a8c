/*
 * Drives MainActivity through its on-screen controls under Robolectric, using helpers inherited
 * from AppTest, and checks the results in the Settings singleton, in the running AudioEngine
 * session, in the foreground notification and in the quick-settings tile. Each test launches its
 * own activity. Tests that read session() or the notification first call turnOn, which grants the
 * two permissions, presses the power button and lets hostStartsService hand back the EngineService
 * it started. The Settings, AudioEngine and AutoNormalize singletons are shared state, so each
 * assertion reads whatever the last click left there.
 */
package com.evdelix.audiopro

import android.Manifest
import android.app.Notification
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.math.log10

class MainScreenTest : AppTest() {

    /**
     * Both permissions are granted before the power click. The return value is the EngineService
     * that hostStartsService yields, so a test can inspect its notification or drive its
     * lifecycle.
     */
    private fun turnOn(main: MainActivity): EngineService {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        main.click("Turn Even Keel on")
        return hostStartsService()
    }

    @Test fun `power button runs the engine in the foreground, Turn off and the tile stop it`() {
        val main = launch<MainActivity>()
        val service = turnOn(main)
        assertTrue(AudioEngine.isRunning)
        assertEquals(96, session().getPreEqByChannelIndex(0).bandCount)
        assertTrue(AutoNormalize.isRunning)
        val n = shadowOf(service).lastForegroundNotification
        // The text joins the sound label and the volume with a middle dot. "FM" and 100% are the
        // values a fresh launch shows.
        assertEquals("FM \u00b7 Volume 100%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Turn Even Keel off", main.view("Turn Even Keel off").contentDescription)

        // The notification's "Turn off" action.
        val off = n.actions.first { it.title == "Turn off" }
        // The action's saved PendingIntent is delivered straight to onStartCommand, as the system
        // would deliver it. Start id 2 stands for a second start after the first.
        service.onStartCommand(shadowOf(off.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The test calls onDestroy itself after stopSelf, then idles the looper so the power
        // button's description can update.
        service.onDestroy(); idle()
        assertFalse(AudioEngine.isRunning)
        assertEquals("Turn Even Keel on", main.view("Turn Even Keel on").contentDescription)

        // The tile shows the state and a tap starts processing again.
        val tile = Robolectric.buildService(EvdeLixTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // The tile click only asks for the service. hostStartsService stands in for the host, so
        // the engine is running before the tile listens again.
        hostStartsService()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // A second click on an active tile stops the service. This shows up as the next
        // stopped-service intent naming EngineService.
        assertEquals(EngineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun `a preset tile applies the preset to the running session`() {
        val main = launch<MainActivity>()
        turnOn(main)
        // The pre-EQ is compared through toList, so contents are checked and not array identity.
        val before = preEq()
        main.click("Rock")
        assertEquals("Rock", Settings.soundLabel())
        assertNotEquals(before.toList(), preEq().toList())
        // A preset carries compressor settings as well as EQ, so the ratio changes too.
        assertEquals(PRESETS.first { it.id == "rock" }.comp.ratio, Settings.comp.ratio)
    }

    @Test fun `My Presets saves, applies, renames and clears a slot`() {
        val main = launch<MainActivity>()
        main.click("Rock")
        // Slot labels are "N. name" with N counted from 1, so "4." is index 3. An empty slot reads
        // "+ Save here".
        main.click("4. + Save here")
        dialog().apply { input().setText("Loud"); press() }
        assertEquals("Loud", Settings.userPresets[3]!!.name)
        assertEquals("Loud", Settings.soundLabel())

        main.click("Jazz")
        // Applying slot 4 sets activePreset to "user3", using the zero-based index. It restores
        // the Rock EQ that was captured when saving, even though Jazz was active in between.
        main.click("4. Loud")
        assertEquals("user3", Settings.activePreset)
        assertEquals(PRESETS.first { it.id == "rock" }.eq.toList(), Settings.eq.toList())

        main.view("4. Loud").performLongClick(); idle()
        // In the long-press menu, item 0 renames the slot. Item 1 clears it, as used below.
        dialog().pick(0)
        dialog().apply { input().setText("Louder"); press() }
        assertEquals("Louder", Settings.userPresets[3]!!.name)

        main.view("4. Louder").performLongClick(); idle()
        dialog().pick(1)
        dialog().press()
        assertEquals(null, Settings.userPresets[3])
        // The cleared slot was the active sound, so the label falls back to "Custom".
        assertEquals("Custom", Settings.soundLabel())
    }

    @Test fun `Volume and Balance reach the limiters' post-gain`() {
        val main = launch<MainActivity>()
        turnOn(main)
        // A tap at 0.4 of the control's width gives about 200%. The check allows 3 points either
        // way.
        tap(main.control("Volume"), 0.4f)          // about 200 %
        assertEquals(200f, Settings.volumePct.toFloat(), 3f)
        // The post-gain in dB is 20·log10(volume/100). At 200% that is 20·log10(2) ≈ 6.02 dB.
        assertEquals((20 * log10(Settings.volumePct / 100.0)).toFloat(), session().getLimiterByChannelIndex(0).postGain, 0.01f)
        tap(main.control("Balance"), 0.75f)        // half right
        assertEquals(0.5f, Settings.balance, 0.06f)
        val l = session().getLimiterByChannelIndex(0).postGain; val r = session().getLimiterByChannelIndex(1).postGain
        // Left minus right post-gain equals 20·log10(1 − balance). At balance 0.5 that is ≈ −6.02
        // dB, so the left channel sits about 6 dB below the right.
        assertEquals((20 * log10(1.0 - Settings.balance)).toFloat(), l - r, 0.01f)
        // Double-tapping the Volume label puts it back to 100 %.
        val label = main.view("Volume")
        // Two taps at the label's centre act as a double tap, which resets the volume.
        repeat(2) { tap(label, 0.5f) }
        assertEquals(100, Settings.volumePct)
    }

    @Test fun `the leveler reads the output level and moves the session's input gain`() {
        val main = launch<MainActivity>()
        turnOn(main)
        playLevel(-30f, -12f)
        // Idling lets the leveler run long enough to lock.
        idle(3000)
        assertEquals(LevelerPhase.LOCKED, AutoNormalize.phase)
        assertEquals(3f, session().getInputGainByChannelIndex(0), 0.05f)   // capped at the boost ceiling
        // The status line shows the same capped gain with one decimal.
        assertTrue(main.view("Locked \u00b7 gain +3.0 dB").isShown)

        // "Leveler on" is a toggle, so clicking it turns the leveler off. Turning it off stops
        // AutoNormalize and returns the input gain to 0 dB.
        main.click("Leveler on")
        assertFalse(Settings.levOn)
        assertFalse(AutoNormalize.isRunning)
        assertEquals(0f, session().getInputGainByChannelIndex(0), 0.01f)
        tap(main.control("Target"), 0.75f)
        assertEquals(-12f, Settings.normTarget, 0.6f)
        main.click("Slow")
        assertEquals(2, Settings.levSpeed)
    }

    @Test fun `a listening device changes the tone EQ`() {
        val main = launch<MainActivity>()
        turnOn(main)
        val before = preEq()
        // The short idle lets the device choice reach the session before the pre-EQ is read again.
        main.click("Earbuds"); idle(50)
        assertEquals("earbuds", Settings.listeningOn)
        val normal = preEq()
        assertNotEquals(before.toList(), normal.toList())
        main.click("Strong"); idle(50)
        assertEquals(2f, Settings.listenStrength)
        // Strength reshapes the device curve, so the EQ moves again away from the Normal result.
        assertNotEquals(normal.toList(), preEq().toList())
    }

    @Test fun `a console theme rebuilds the screen in the rack and is kept`() {
        val main = launch<MainActivity>()
        main.click("Walnut Lounge")
        assertEquals("gc-walnut", Settings.theme)
        // The console theme swaps in a RackLayout with Knob views and a BackdropDrawable
        // background, and loads ConsoleArt.
        assertNotNull(all<RackLayout>(main.window.decorView).firstOrNull())
        assertTrue(all<Knob>(main.window.decorView).isNotEmpty())
        assertTrue(main.window.decorView.background is BackdropDrawable)
        assertNotNull(ConsoleArt.postL)
    }

    @Test fun `Reset all puts the master strip and the sound back`() {
        val main = launch<MainActivity>()
        // Extreme values are set directly so that the reset has something to undo.
        Settings.volumePct = 300; Settings.balance = -1f
        main.click("Jazz")
        main.click("Reset all")
        dialog().press()
        assertEquals(100, Settings.volumePct)
        assertEquals(0f, Settings.balance)
        assertEquals("FM", Settings.soundLabel())
    }

    @Test fun `the input meters setting asks for the microphone`() {
        val main = launch<MainActivity>()
        // No tip entry is expected on this screen.
        assertEquals(null, find(main.window.decorView, "Leave a tip"))
        main.click("Show input meters")
        assertTrue(Settings.showMeters)
        // Turning meters on requests exactly one permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun `the tip jar answers not available without Play billing`() {
        val main = launch<MainActivity>()
        var result: Tips.Result? = null
        // The result is read right after the call, so on this host the callback runs before buy
        // returns.
        Tips.buy(main, 1) { result = it }
        assertEquals(Tips.Result.NOT_AVAILABLE, result)
    }
}
