package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.HidCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Fires a button once, then keeps firing at a short interval while the owning coroutine is alive, for hold-to-repeat. */
internal suspend fun CoroutineScope.startRepeat(command: HidCommand) {
    runCatching { RemoteSession.client?.button(command) }
    // A 1 s hold sends 6 presses: one at 0 ms, then 420, 550, 680, 810 and 940 ms.
    delay(RemoteSession.REPEAT_INITIAL_DELAY_MS)
    while (isActive) {
        // A failed send or a null client never ends the loop.
        runCatching { RemoteSession.client?.button(command) }
        delay(RemoteSession.REPEAT_INTERVAL_MS)
    }
}
