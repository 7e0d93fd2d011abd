/*
 * Passes the haptics flag straight to the shared session repository.
 */
package com.ixrolix.atvremote.session

suspend fun setHaptics(enabled: Boolean) {
    RemoteSession.repository.setHaptics(enabled)
}
