/*
 * Tests text entry. Typing into the keyboard sheet's field reaches the TV after a debounce, and
 * Done resends the whole field and closes the sheet. A broadcast shaped like the notification's
 * inline reply must also set the TV text, through ReplyReceiver.
 */
package com.ixrolix.atvremote

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.RemoteInput
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.service.KeyboardService
import com.ixrolix.atvremote.service.ReplyReceiver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun typingDoneAndNotificationReplySetTheTvText() {
        TestTv.connect()
        rule.onNodeWithText("Connected").performClick()
        rule.onNodeWithText("Keyboard").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("hello")
        // Text is sent only after a debounce, so the test polls rather than asserting at once.
        waitFor("the debounced text") { tv.text == "hello" }
        field.performTextInput(" world")
        // The field holds "hello world", and the whole field is sent, not just the appended part.
        waitFor("the debounced text") { tv.text == "hello world" }
        // Done sends the field again, whatever the TV holds now.
        tv.text = ""
        rule.onNodeWithText("Done").performClick()
        waitFor("the flushed text") { tv.text == "hello world" }
        // The sheet's title disappearing shows Done closed the sheet.
        rule.onNodeWithText("Type on Apple TV").assertDoesNotExist()

        // What the keyboard notification's "Type" action delivers.
        val reply = Intent(app, ReplyReceiver::class.java).setAction(KeyboardService.ACTION_REPLY)
        // Packs the typed text the same way the system does for an inline notification reply.
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(KeyboardService.KEY_TEXT).build()), reply,
            Bundle().apply { putCharSequence(KeyboardService.KEY_TEXT, "from reply") },
        )
        // An explicit intent to ReplyReceiver with the reply action, as the notification's action
        // would send.
        app.sendBroadcast(reply)
        waitFor("the replied text") { tv.text == "from reply" }
    }
}
