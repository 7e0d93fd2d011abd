package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import kotlinx.coroutines.flow.update

/**
 * Fetches the Apple TV's users and stores them in the state, sorted.
 * A failed fetch leaves the state unchanged.
 */
internal suspend fun refreshUsers(client: CompanionClient) {
    // runCatching also catches CancellationException, and a null result returns just like a
    // failure.
    val users = runCatching { client.fetchUsers() }.getOrNull() ?: return
    // update may rerun this lambda on a concurrent change, so it must stay side-effect free.
    RemoteSession._state.update { state ->
        state.copy(users = users.map { (id, name) -> TvUser(id, name) }.sortedBy { it.name })
    }
}
