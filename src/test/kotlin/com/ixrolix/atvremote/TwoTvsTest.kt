/*
 * Runs two TVs at once, the shared one from TestTv and a second one on another loopback address.
 * It checks that the app pairs with both and routes commands only to the active one. It also
 * checks that switching back to an already paired TV connects without asking for a PIN. Switching
 * goes through the pill, whose text is the active TV's name or Choose Apple TV. Every wait counts
 * nodes by text, because the same name can show both on the pill and in the menu.
 */
package com.ixrolix.atvremote

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import com.ixrolix.atvremote.stubs.AppleTvStandIn
import com.ixrolix.atvremote.stubs.StandInDiscovery
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoTvsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val bedroom = AppleTvStandIn(pin = "5678", name = "Bedroom", address = InetAddress.getByName("127.0.0.2"))

    /**
     * Only this class's second TV is closed here; tv belongs to TestTv and lives for the whole
     * JVM.
     */
    @After fun stop() = bedroom.close()

    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** Opens the device menu from the pill, which reads [pill], and taps [to]'s row. */
    private fun choose(pill: String, to: AppleTvStandIn) {
        rule.onNodeWithText(pill).performClick()
        // The pill shows another name, so exactly one node with [to]'s name means its menu row is
        // showing.
        rule.waitUntil(10_000) { count(to.name) == 1 }
        rule.onNodeWithText(to.name).performClick()
    }

    private fun pair(pill: String, to: AppleTvStandIn) {
        choose(pill, to)
        rule.waitUntil(10_000) { count("Enter Passcode") > 0 }
        // The one text field on screen is the passcode entry.
        rule.onNode(hasSetTextAction()).performTextReplacement(to.pin)
        connected(to)
    }

    private fun connected(to: AppleTvStandIn) =
        rule.waitUntil(15_000) {
            // With the menu closed, the name shows once, on the pill, and Connected also shows
            // exactly once.
            state.phase == Phase.Connected && state.activeName == to.name && count(to.name) == 1 && count("Connected") == 1
        }

    /** Play/Pause on the screen reaches [to] and not [other]. */
    private fun pressReaches(to: AppleTvStandIn, other: AppleTvStandIn) {
        // Both records are cleared, so either TV's events can come only from this press.
        to.buttons.clear(); other.buttons.clear()
        rule.onNodeWithContentDescription("Play/Pause").performClick()
        waitFor("Play/Pause on ${to.name}") { to.buttons.size >= 2 }
        assertEquals(listOf(HidCommand.PlayPause), to.buttons.map { it.command }.distinct())
        // The other TV must receive nothing.
        assertTrue(other.buttons.isEmpty())
    }

    @Test fun pairingASecondTvSwitchesToItAndChoosingTheFirstVerifiesWithoutAPin() {
        RemoteSession.init(app)
        StandInDiscovery.announce(app, tv)
        StandInDiscovery.announce(app, bedroom)
        // The first pairing starts from the pill showing Choose Apple TV, and the second from the
        // pill showing the first TV's name.
        pair("Choose Apple TV", tv)
        pair(tv.name, bedroom)
        pressReaches(bedroom, tv)

        // Switches back to the TV paired first.
        choose(bedroom.name, tv)
        connected(tv)
        // No passcode prompt is on screen after the switch, so the saved pairing was used.
        assertEquals(0, count("Enter Passcode"))
        pressReaches(tv, bedroom)
    }
}
