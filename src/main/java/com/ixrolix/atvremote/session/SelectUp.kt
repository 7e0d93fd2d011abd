/*
 * Ends the Select press that selectDown began by sending the button-up.
 */
package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

suspend fun selectUp(client: CompanionClient) {
    // Releases Select.
    client.buttonUp(HidCommand.Select)
}
