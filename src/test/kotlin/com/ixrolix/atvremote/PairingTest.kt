/*
 * Walks the PIN pairing flow on MainActivity: cancel the passcode dialog, then type a wrong PIN,
 * then the TV's PIN. After each step it checks both the screen and RemoteSession state. After the
 * cancel and after the success it reads saved pairings from a fresh RemoteRepository, to show that
 * only a completed pairing is stored.
 */
package com.ixrolix.atvremote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.session.Phase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one semantics node shows [text]; used as a presence check that does not
     * fail.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the device menu, picks the stand-in's companion entry and waits for the PIN dialog. */
    private fun choose() {
        rule.onNodeWithText("Choose Apple TV").performClick()
        rule.waitUntil(10_000) { shown(tv.name) }
        // The name can match more than one node, so the first match is tapped.
        rule.onAllNodes(hasText(tv.name))[0].performClick()
        rule.waitUntil(10_000) { shown("Enter Passcode") }
    }

    /**
     * Replaces the contents of the one text field on screen, which is the passcode entry.
     */
    private fun enter(pin: String) = rule.onNode(hasSetTextAction()).performTextReplacement(pin)

    @Test fun pairingCancelledWrongPinThenRightPin() {
        TestTv.discover()
        choose()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitUntil(5_000) { !shown("Enter Passcode") }
        // Cancelling clears the pending PIN device and saves nothing.
        assertEquals(null, state.pinDevice)
        assertTrue(runBlocking { RemoteRepository(TestTv.app).pairedDevices() }.isEmpty())

        choose()
        enter("0000")
        // A wrong PIN keeps the dialog open with an error, so the right PIN can be typed into the
        // same field.
        rule.waitUntil(10_000) { shown("Incorrect passcode. Try again.") }

        enter(tv.pin)
        rule.waitUntil(15_000) { state.phase == Phase.Connected }
        rule.onNodeWithText("Connected").assertIsDisplayed()
        assertTrue(!shown("Enter Passcode"))
        // Exactly one pairing is saved, and it is for the TV's companion port.
        assertEquals(listOf(tv.companionPort), runBlocking { RemoteRepository(TestTv.app).pairedDevices() }.map { it.port })
    }
}
