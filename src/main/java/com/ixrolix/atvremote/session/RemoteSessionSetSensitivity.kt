/*
 * Passes the sensitivity value unchanged to the shared session repository.
 */
package com.ixrolix.atvremote.session

suspend fun setSensitivity(value: Float) {
    RemoteSession.repository.setSensitivity(value)
}
