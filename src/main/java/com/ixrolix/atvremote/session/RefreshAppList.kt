/*
 * Fetches apps, stores them sorted case-insensitively in session state, then updates the
 * shortcuts.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import kotlinx.coroutines.flow.update

internal suspend fun CompanionClient.refreshAppList() {
    // A failed or null fetch returns early and leaves the state untouched.
    val rawApps = runCatching { fetchApps() }.getOrNull() ?: return
    RemoteSession._state.update { state ->
        state.copy(
            apps = rawApps.map { (pkg, name) -> TvApp(pkg, name) }.sortedBy { it.name.lowercase() },
            appsLoaded = true,
        )
    }
    RemoteSession.updateShortcuts()
}
