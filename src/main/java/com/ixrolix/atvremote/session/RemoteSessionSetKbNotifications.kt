/*
 * Passes the keyboard-notifications flag straight to the shared session repository.
 */
package com.ixrolix.atvremote.session

suspend fun setKbNotifications(enabled: Boolean) {
    RemoteSession.repository.setKbNotifications(enabled)
}
