/*
 * Gathers into one immutable value the remote session's state: paired and discovered devices, the
 * active device and its phase, PIN and cast prompts, apps, favorites, users, volume and settings.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.data.PairedDevice

/**
 * Every field has a default, so RemoteUiState() is a starting state with the Connecting phase,
 * empty lists, sensitivity 1.0 and haptics on.
 */
data class RemoteUiState(
    val paired: List<PairedDevice> = emptyList(),
    val discovered: List<AppleTvDevice> = emptyList(),
    val activeId: String? = null,
    val activeName: String? = null,
    val phase: Phase = Phase.Connecting,
    val pinDevice: AppleTvDevice? = null,
    val pinError: Boolean = false,
    val pairing: Boolean = false,
    val textInputActive: Boolean = false,
    val dpadMode: Boolean = false,
    val kbNotifications: Boolean = false,
    val message: String? = null,
    val apps: List<TvApp> = emptyList(),
    val appsLoaded: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val users: List<TvUser> = emptyList(),
    val volume: Float? = null,
    val sleepTimerEndAt: Long? = null,
    val sensitivity: Float = 1.0f,
    val haptics: Boolean = true,
    val keepAwake: Boolean = false,
    val cast: CastState? = null,
    val castError: String? = null,
    val castPinDevice: String? = null,
    val castPinError: Boolean = false,
)
