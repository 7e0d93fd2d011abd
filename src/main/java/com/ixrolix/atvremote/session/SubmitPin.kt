/*
 * Completes PIN pairing with an Apple TV and makes the new device the active connection target.
 * The PIN goes to the pairing client, and the returned credentials are saved with the device's
 * address. The shared session state is then switched to connecting before a connection attempt
 * starts.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.PairingException
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.data.PairedDevice

import kotlinx.coroutines.flow.update

internal suspend fun submitPin(
    pairing: CompanionClient,
    pin: String,
    device: AppleTvDevice,
) {
    // pinError is cleared first; the failure path sets it again only for a PIN error.
    RemoteSession._state.update { it.copy(pairing = true, pinError = false) }
    runCatching {
        val credentials = pairing.finishPairing(pin)
        val paired =
            PairedDevice(
                id = device.id,
                name = device.name,
                model = device.model,
                host = device.host,
                port = device.port,
                credentials = credentials,
            )
        // A save failure goes to onFailure, just like a rejected PIN.
        RemoteSession.repository.save(paired)
        // The saved device is the block's result and is passed to onSuccess.
        paired
    }
        .onSuccess { paired ->
            RemoteSession.pairingClient = null
            // Drop any existing connection before connecting to the just-saved device.
            RemoteSession.target = paired
            RemoteSession.clientGen++
            RemoteSession.client?.disconnect()
            RemoteSession.client = null
            RemoteSession._state.update {
                it.copy(
                    pairing = false,
                    paired = RemoteSession.repository.pairedDevices(),
                    activeId = paired.id,
                    activeName = paired.name,
                    phase = Phase.Connecting,
                    message = null,
                )
            }
            RemoteSession.ensureConnected()
        }
        .onFailure { e ->
            val needsPin = e is PairingException && "PIN" in (e.message ?: "")
            // A PairingException whose message contains "PIN" sets pinError and clears message;
            // any other error leaves pinError false and shows its message.
            RemoteSession._state.update { it.copy(pairing = false, pinError = needsPin, message = if (needsPin) null else e.message) }
        }
}
