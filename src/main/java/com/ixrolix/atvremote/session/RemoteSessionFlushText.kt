package com.ixrolix.atvremote.session

import com.ixrolix.atvremote.companion.CompanionClient

/** Sends [text] as the current text-field contents to the Apple TV. */
internal suspend fun CompanionClient.flushText(text: String) {
    // Sends the full field contents each time, not only the newly typed characters.
    sendText(text)
}
