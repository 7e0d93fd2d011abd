package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.discovery.Discovery

/** Feeds the devices found by discovery into the session state. */
internal suspend fun RemoteSession.collectDiscovery(discovery: Discovery) {
    // Suspends for as long as the discovery flow keeps emitting.
    discovery.discover().collect(DiscoveryCollector)
}
