package com.ixrolix.atvremote.session

/** Seeks on the active cast client. */
suspend fun castScrub(position: Double) {
    // No-op without an AirPlay client; scrub failures are swallowed.
    runCatching { RemoteSession.airplay?.scrub(position) }
}
