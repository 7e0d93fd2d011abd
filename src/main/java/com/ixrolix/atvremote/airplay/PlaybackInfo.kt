package com.ixrolix.atvremote.airplay

/**
 * `/playback-info` values in seconds (rate 0 is paused); null when the reply lacks them.
 * [disconnected] marks a failed request, [error] a reply carrying an error key.
 */
data class PlaybackInfo(
    val duration: Double?,
    val position: Double?,
    val rate: Double?,
    val disconnected: Boolean = false,
    val error: Boolean = false,
)
