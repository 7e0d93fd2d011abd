package com.ixrolix.atvremote.session

import kotlinx.coroutines.delay

/** Waits the current backoff, doubles it (capped at 10 s) and tries to reconnect. */
internal suspend fun scheduleRetry() {
    delay(RemoteSession.retryDelay)
    // Example: waits go 1000, 2000, 4000, 8000, then 10000 ms for every later retry.
    RemoteSession.retryDelay = (RemoteSession.retryDelay * 2).coerceAtMost(RemoteSession.RETRY_MAX_MS)
    RemoteSession.ensureConnected()
}
