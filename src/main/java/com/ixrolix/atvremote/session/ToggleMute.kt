/*
 * Mutes by remembering the current volume before setting it to zero, and restores that volume on
 * the next call.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.MediaControlCommand

internal suspend fun CompanionClient.toggleMute() {
    val restore = RemoteSession.mutedVolume
    if (restore != null) {
        RemoteSession.mutedVolume = null
        setVolume(restore)
        return
    }
    val live = runCatching { mediaControl(MediaControlCommand.GetVolume) }.getOrNull()
    val payload = live?.get("_c") as? Map<*, *>
    // A missing, non-numeric or zero volume falls back to 0.35, so the remembered level is always
    // above zero.
    val current = (payload?.get("_vol") as? Number)?.toFloat()?.takeIf { it > 0f } ?: 0.35f
    RemoteSession.mutedVolume = current
    setVolume(0f)
}
