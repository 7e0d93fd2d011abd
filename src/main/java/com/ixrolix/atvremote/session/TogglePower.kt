package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand

internal suspend fun CompanionClient.togglePower() {
    // Without a readable attention state, fall back to remembering our last power action.
    val attention = runCatching { attentionState() }.getOrNull()
    // An attention state of 1 counts as asleep, and any other readable value counts as awake.
    val assumedAsleep = if (attention != null) attention == 1 else RemoteSession.assumedAsleep
    // The flag flips before the button is sent, so a failed send still records the new state.
    if (assumedAsleep) {
        RemoteSession.assumedAsleep = false
        button(HidCommand.Wake)
    } else {
        RemoteSession.assumedAsleep = true
        button(HidCommand.Sleep)
    }
}
