/*
 * Passes the D-pad mode flag straight to the shared session repository.
 */
package com.ixrolix.atvremote.session

suspend fun setDpadMode(enabled: Boolean) {
    RemoteSession.repository.setDpadMode(enabled)
}
