package com.ixrolix.atvremote.session

/**
 * Network became available: try to connect now.
 */
internal suspend fun RemoteSession.onAvailable() {
    // Changes no state itself; any phase change comes from ensureConnected.
    ensureConnected()
}
