package com.ixrolix.atvremote.session

/** Asks the session to connect to its target. */
internal suspend fun RemoteSession.launchWhenReady() {
    // The same connect entry point that restoreRemoteState and DiscoveryCollector call.
    ensureConnected()
}
