package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

/** Launches the app with the given bundle id through the given client. */
internal suspend fun RemoteSession.launchAppOn(client: CompanionClient, bundleId: String) {
    // Uses the passed client, not RemoteSession.client, which a disconnect can set to null.
    client.launchApp(bundleId)
}
