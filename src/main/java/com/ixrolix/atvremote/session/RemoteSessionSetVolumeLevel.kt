/*
 * Waits the volume debounce delay, then sends the level, ignoring send failures.
 */
package com.ixrolix.atvremote.session

import kotlinx.coroutines.delay

suspend fun setVolumeLevel(level: Float) {
    delay(RemoteSession.VOLUME_DEBOUNCE_MS)
    runCatching { RemoteSession.client?.setVolume(level) }
}
