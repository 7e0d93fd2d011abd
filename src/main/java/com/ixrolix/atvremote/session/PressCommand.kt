/*
 * Sends the given HidCommand through the client's button call, adding nothing else.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

internal suspend fun CompanionClient.pressCommand(command: HidCommand) {
    button(command)
}
