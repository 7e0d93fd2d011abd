package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.data.AppleTvDevice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * A single shared collector, so every discovery flow writes into the one RemoteSession state.
 */
internal object DiscoveryCollector : FlowCollector<List<AppleTvDevice>> {
    override suspend fun emit(value: List<AppleTvDevice>) {
        RemoteSession._state.update { it.copy(discovered = value) }
        // Self-heal: if we have a target we aren't connected to, and we are not mid-pairing or
        // typing a PIN, and the target shows up among the discovered devices, reconnect.
        // We never flip Online→anything here.
        val device = RemoteSession.target ?: return
        if (RemoteSession.client?.isConnected() == true) return
        if (RemoteSession._state.value.pairing || RemoteSession._state.value.pinDevice != null) return
        // Matching on id or name lets the target count as found under either.
        if (value.any { it.id == device.id || it.name == device.name }) RemoteSession.ensureConnected()
    }
}
