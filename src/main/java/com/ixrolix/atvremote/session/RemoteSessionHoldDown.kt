/*
 * Sends only the button-down half of a HID command through the given companion client.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

private suspend fun holdDown(client: CompanionClient, command: HidCommand) {
    client.buttonDown(command)
}
