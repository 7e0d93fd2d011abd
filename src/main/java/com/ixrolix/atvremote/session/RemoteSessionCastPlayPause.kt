package com.ixrolix.atvremote.session

/** Sets the cast playback rate: 0 (pause) while playing, 1 (play) otherwise. */
suspend fun castPlayPause(playing: Boolean) {
    // Failures and a missing AirPlay client are ignored; playing=true sends rate 0.
    runCatching { RemoteSession.airplay?.setRate(if (playing) 0.0 else 1.0) }
}
