package com.ixrolix.atvremote.session

import kotlinx.coroutines.delay

suspend fun setVolumeLevel(level: Float) {
    // Waits 80 ms first; a missing client or failed call is ignored.
    delay(80)
    runCatching { RemoteSession.client?.setVolume(level) }
}
