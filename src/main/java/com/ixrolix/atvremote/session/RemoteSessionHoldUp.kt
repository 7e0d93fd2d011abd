/*
 * Sends only the button-up half of a HID command through the given client.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

private suspend fun holdUp(client: CompanionClient, command: HidCommand) {
    client.buttonUp(command)
}
