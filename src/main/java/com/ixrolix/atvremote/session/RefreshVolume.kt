package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import kotlinx.coroutines.flow.update

/** Reads the Apple TV system volume and stores it. A failed read leaves the state unchanged. */
internal suspend fun refreshVolume(client: CompanionClient) {
    // A null volume also returns early and keeps the previous value.
    val v = runCatching { client.getVolume() }.getOrNull() ?: return
    RemoteSession._state.update { it.copy(volume = v) }
}
