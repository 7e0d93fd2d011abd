package com.ixrolix.atvremote.session

import android.app.Application
import android.net.Uri

import com.ixrolix.atvremote.airplay.AirPlayClient
import com.ixrolix.atvremote.airplay.AirPlayException
import com.ixrolix.atvremote.airplay.MediaServer

import kotlinx.coroutines.flow.update

/**
 * Starts a local media server for [uri], connects AirPlay and makes the Apple TV play
 * the media through the server's URL.
 */
suspend fun castLocalMedia(app: Application, uri: Uri, host: String): AirPlayClient {
    // Stored on RemoteSession before start(), so it stays reachable even if start or connecting
    // throws.
    val server = MediaServer(app, uri).also { RemoteSession.mediaServer = it }
    server.start()
    val media = RemoteSession.openAirplay(host)
    RemoteSession.airplay = media
    val local = media.getLocalAddress() ?: throw AirPlayException("no local address")
    val url = server.urlFor(local)
    // Only updates an existing cast entry; a null cast stays null.
    RemoteSession._state.update {
        it.copy(
            cast = it.cast?.copy(server.displayName),
        )
    }
    media.playUrl(url)
    return media
}
