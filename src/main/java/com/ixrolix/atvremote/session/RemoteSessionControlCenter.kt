package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

import kotlinx.coroutines.delay

/**
 * Opens Control Center by holding the Home button for about a second, then releasing it.
 */
suspend fun CompanionClient.controlCenter() {
    buttonDown(HidCommand.Home)
    // Home stays down for 1100 ms, so buttonUp always follows buttonDown here.
    delay(1100)
    buttonUp(HidCommand.Home)
}
