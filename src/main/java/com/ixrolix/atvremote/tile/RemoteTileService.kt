/*
 * Keeps a Quick Settings tile in step with the shared remote session and opens the app when the
 * tile is tapped. While the tile is listening, one coroutine collects the session state and
 * rewrites the tile's label and active flag on each change. onStopListening cancels that
 * coroutine, so onStartListening and onStopListening must stay paired.
 */
package com.ixrolix.atvremote.tile

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.ixrolix.atvremote.MainActivity
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Quick Settings tile: opens the remote, and shows the active Apple TV while connected. */
class RemoteTileService : TileService() {

    /**
     * The state collector started in onStartListening; it is null while the tile is not listening.
     */
    private var listenJob: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // The tile can be shown before the app has run, so the session is started here as well as
        // in the view model.
        RemoteSession.init(application)
        listenJob = CoroutineScope(Dispatchers.Main).launch {
            RemoteSession.state.collect { s ->
                val tile = qsTile ?: return@collect
                tile.label = s.activeName ?: "Apple TV Remote"
                // Any phase other than Connected, such as Connecting or Offline, draws the tile as
                // inactive.
                tile.state = if (s.phase == Phase.Connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
                tile.updateTile()
            }
        }
    }

    override fun onStopListening() {
        // Stops collecting so that no tile updates run while the tile is off screen.
        listenJob?.cancel(); listenJob = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // The activity is started from a service context, which has no task of its own, so it
        // needs FLAG_ACTIVITY_NEW_TASK.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14 the shade only collapses for a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Request code 0 and FLAG_IMMUTABLE give a fixed intent that nothing outside the app
            // can change.
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
        } else {
            @Suppress("DEPRECATION") startActivityAndCollapse(open)
        }
    }
}
