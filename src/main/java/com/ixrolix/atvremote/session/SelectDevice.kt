package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.data.AppleTvDevice
import kotlinx.coroutines.flow.update

/** User tapped a device in the picker. */
suspend fun selectDevice(device: AppleTvDevice) {
    // Matches on id or name; the first paired entry meeting either condition wins.
    val known = RemoteSession.repository.pairedDevices().firstOrNull { it.id == device.id || it.name == device.name }
    if (known == null) {
        RemoteSession.beginPairing(device)
        return
    }
    // Already connected to this device: nothing to do.
    if (known.id == RemoteSession.target?.id && RemoteSession.client?.isConnected() == true) return
    RemoteSession.clientGen++ // invalidate any in-flight connect for the old device.
    RemoteSession.client?.disconnect(); RemoteSession.client = null
    // Keeps the stored pairing but takes host and port from the freshly discovered device.
    RemoteSession.target = known.copy(host = device.host, port = device.port)
    RemoteSession.repository.setLastUsed(known.id)
    // Fresh endpoint list and backoff for the new device.
    RemoteSession.failedEndpoints.clear(); RemoteSession.retryDelay = RemoteSession.RETRY_MIN_MS
    // Set before connecting so the UI shows Connecting while ensureConnected runs.
    RemoteSession._state.update { it.copy(activeId = known.id, activeName = known.name, phase = Phase.Connecting) }
    RemoteSession.ensureConnected()
}
