package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

import kotlinx.coroutines.delay

/** Opens the Apple TV app switcher via a double Home tap. */
suspend fun CompanionClient.appSwitcher() {
    button(HidCommand.Home)
    // The 150 ms pause keeps the two Home presses separate taps.
    delay(150)
    button(HidCommand.Home)
}
