package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import kotlinx.coroutines.flow.update

/** Listener wired to a specific client generation; ignores disconnects from superseded clients. */
internal class RemoteSessionListener(private val gen: Int) : CompanionClient.Listener {
    override fun onDisconnected(error: Throwable?) {
        // A stale client's disconnect must not tear down (or schedule a retry for) a newer one.
        if (gen != RemoteSession.clientGen) return
        RemoteSession.client = null
        RemoteSession._state.update {
            // A dropped connection also ends any text-input focus.
            it.copy(phase = Phase.Offline, textInputActive = false)
        }
        // The retry runs only for the current client, after it is cleared and marked Offline.
        RemoteSession.scheduleRetry()
    }

    override fun onEvent(identifier: String, content: Map<*, *>) {
        // Only these three text-input events change focus; any other identifier leaves the state
        // untouched.
        when (identifier) {
            "_tiStart", "_tiStarted", "_tiStopped" -> {}
            else -> return
        }
        // Text input counts as focused while the event carries a "_tiD" entry.
        val focused = content.containsKey("_tiD")
        RemoteSession._state.update {
            it.copy(textInputActive = focused)
        }
    }
}
