package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

// Failures of the block are swallowed.
private suspend fun withClient(block: suspend CompanionClient.() -> Unit, c: CompanionClient) {
    // The result is discarded, so callers cannot tell whether the block completed.
    runCatching { c.block() }
}
