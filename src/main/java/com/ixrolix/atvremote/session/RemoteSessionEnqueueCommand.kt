package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

/**
 * Runs [block] against the active Companion client; does nothing without a client.
 * Failures are swallowed.
 */
suspend fun enqueueCommand(block: suspend (CompanionClient) -> Unit) {
    val client = RemoteSession.client ?: return
    // runCatching also catches CancellationException, so cancellation inside block is swallowed.
    runCatching { block(client) }
}
