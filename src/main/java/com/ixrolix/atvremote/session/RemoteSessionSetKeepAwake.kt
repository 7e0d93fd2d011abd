/*
 * Passes the keep-awake flag straight to the shared session repository.
 */
package com.ixrolix.atvremote.session

suspend fun setKeepAwake(enabled: Boolean) {
    RemoteSession.repository.setKeepAwake(enabled)
}
