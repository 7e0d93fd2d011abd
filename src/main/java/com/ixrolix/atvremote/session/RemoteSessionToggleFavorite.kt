/*
 * Passes the given set to the session repository as the favorite apps.
 */
package com.ixrolix.atvremote.session

private suspend fun toggleFavorite(next: Set<String>) {
    RemoteSession.repository.setFavoriteApps(next)
}
