/*
 * Suspending scope extension that forwards to RemoteSession.ensureConnected.
 */
package com.ixrolix.atvremote.session

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.onForeground() {
    RemoteSession.ensureConnected()
}
