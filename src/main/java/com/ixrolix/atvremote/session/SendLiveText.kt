package com.ixrolix.atvremote.session

import kotlinx.coroutines.delay

/**
 * Typing in the live field: after a short delay, sends the full current text to the TV.
 * The send is guarded so a failure, or a missing client, is ignored.
 */
suspend fun sendLiveText(text: String) {
    delay(RemoteSession.LIVE_TEXT_DEBOUNCE_MS)
    // Cancellation during the delay still propagates; only the send itself is guarded.
    runCatching { RemoteSession.client?.sendText(text) }
}
