/*
 * Suspending CompanionClient extension that forwards straight to the client's playPause call.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

internal suspend fun CompanionClient.playPauseCommand() {
    playPause()
}
