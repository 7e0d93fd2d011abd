package com.ixrolix.atvremote.session

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Waits out the timer, powers the device off and clears the timer from the UI state.
suspend fun setSleepTimer(minutes: Int?) {
    // Long arithmetic avoids Int overflow: 15 minutes gives 900,000 ms.
    delay(minutes!! * 60_000L)
    // A failed power-off is swallowed so the state still clears.
    runCatching { RemoteSession.client?.powerOff() }
    RemoteSession.assumedAsleep = true
    RemoteSession._state.update {
        it.copy(
            sleepTimerEndAt = null,
        )
    }
}
