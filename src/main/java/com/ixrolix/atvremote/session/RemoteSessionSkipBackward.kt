/*
 * Calls skipBy on the given client with a fixed offset of -10.0.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

suspend fun skipBackward(client: CompanionClient) {
    client.skipBy(-10.0)
}
