/*
 * Sends a trackpad click at the given coordinates through the companion client.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

private suspend fun CompanionClient.tapSelect(cx: Int, cy: Int) {
    trackpadClick(cx, cy)
}
