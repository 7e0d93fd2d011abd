/*
 * Immutable cast playback snapshot; only title is required, and playback defaults to playing.
 */
package com.ixrolix.atvremote.session

data class CastState(
    val title: String,
    val connecting: Boolean = false,
    val position: Double = 0.0,
    val duration: Double = 0.0,
    val playing: Boolean = true
)
