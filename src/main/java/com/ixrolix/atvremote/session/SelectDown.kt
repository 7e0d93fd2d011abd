/*
 * Sends Select's button-down to the TV through the client; selectUp sends the matching release.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

suspend fun selectDown(client: CompanionClient) {
    // Presses Select without releasing it.
    client.buttonDown(HidCommand.Select)
}
