/*
 * The quick-settings tile: active while the engine runs, and a tap turns processing on or off.
 * EngineService.refreshTile asks the system to listen again, which redraws the state here.
 */
package com.evdelix.audiopro

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class EvdeLixTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        val t = qsTile ?: return
        t.state = if (AudioEngine.isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (AudioEngine.isRunning) EngineService.stop(this) else EngineService.start(this)
    }
}
