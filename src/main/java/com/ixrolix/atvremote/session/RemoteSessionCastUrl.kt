package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.airplay.AirPlayClient

/** Opens an AirPlay connection to [host] and plays [url]. */
suspend fun castUrl(host: String, url: String): AirPlayClient {
    val media = RemoteSession.openAirplay(host)
    // Stored before playUrl, so the client stays set if playback throws.
    RemoteSession.airplay = media
    media.playUrl(url)
    return media
}
