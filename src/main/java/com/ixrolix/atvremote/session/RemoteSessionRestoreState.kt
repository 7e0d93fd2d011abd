/*
 * Rebuilds the session's UI state from stored values and then starts connecting. Every stored
 * value is read first, the state is replaced in one update, and only then are shortcuts refreshed
 * and a connection started.
 */
package com.ixrolix.atvremote.session

import kotlinx.coroutines.flow.update

/** Loads the saved devices and settings into the state, then connects to the last device. */
internal suspend fun RemoteSession.restoreRemoteState() {
    // All values are read before the state is touched, so collectors get a single emission with
    // every setting in place and never see a half-restored state.
    val paired = repository.pairedDevices()
    val dpadMode = repository.dpadMode()
    val kbNotifications = repository.kbNotifications()
    val favoriteApps = repository.favoriteApps()
    val sensitivity = repository.sensitivity()
    val haptics = repository.haptics()
    val keepAwake = repository.keepAwake()
    // The target must be set before the update below, which takes its id and name and picks
    // Connecting or NoDevice from whether it is null.
    target = repository.lastDevice()
    _state.update {
        it.copy(
            paired = paired,
            activeId = target?.id,
            activeName = target?.name,
            phase = if (target != null) Phase.Connecting else Phase.NoDevice,
            dpadMode = dpadMode,
            kbNotifications = kbNotifications,
            favorites = favoriteApps,
            sensitivity = sensitivity,
            haptics = haptics,
            keepAwake = keepAwake,
        )
    }
    // Runs after the update, so it works from the restored favorites and device rather than the
    // defaults.
    updateShortcuts()
    // Called only after the state update, so observers already see Connecting or NoDevice.
    ensureConnected()
}
