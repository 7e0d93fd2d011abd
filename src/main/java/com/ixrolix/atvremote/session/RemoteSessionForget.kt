package com.ixrolix.atvremote.session

import kotlinx.coroutines.flow.update

/**
 * Removes a pairing and winds down whatever was running against it. Safe to call for an id
 * that isn't the active one.
 */
internal suspend fun RemoteSession.forget(id: String) {
    // Removed before the active check, so both paths below re-read a list without this id.
    repository.forget(id)

    if (target?.id != id) {
        // Not the active device: only the saved-pair list changed, so refresh it and stop.
        // `target`, `client`, and the connect loop are all untouched.
        _state.update { it.copy(paired = repository.pairedDevices()) }
        return
    }

    clientGen++
    client?.disconnect()
    client = null
    // Falls back to whatever lastDevice returns; null leaves the phase at NoDevice.
    target = repository.lastDevice()
    _state.update {
        it.copy(
            // Re-read the list: the forgotten device is no longer part of it.
            paired = repository.pairedDevices(),
            activeId = target?.id,
            activeName = target?.name,
            phase = if (target == null) Phase.NoDevice else Phase.Connecting,
        )
    }
    ensureConnected()
}
