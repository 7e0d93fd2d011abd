/*
 * Switches the client's account and reports success through the shared session state.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import kotlinx.coroutines.flow.update

internal suspend fun CompanionClient.switchUserSession(accountId: String) {
    // Failures are swallowed, so the session message stays unchanged.
    runCatching { switchUser(accountId) }.onSuccess {
        RemoteSession._state.update { it.copy(message = "Switched user") }
    }
}
