/*
 * Asks the current AirPlay client, if any, to stop, ignoring failures.
 */
package com.ixrolix.atvremote.session

internal suspend fun stopCast() {
    runCatching { RemoteSession.airplay?.stop() }
}
