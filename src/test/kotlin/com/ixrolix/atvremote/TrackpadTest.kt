/*
 * Checks the touch surface and the directional buttons on MainActivity against the touches and
 * buttons the TV records. A drag must arrive as a stream of touch frames. A tap must arrive as a
 * click frame plus a Select press. Holding Up must repeat presses until the finger is released.
 */
package com.ixrolix.atvremote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.stubs.AppleTvStandIn.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackpadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun dragStreamsTouchesTapSelectsAndHeldArrowRepeats() {
        TestTv.connect()
        rule.waitForIdle()
        val surface = rule.onNodeWithContentDescription("Touch Surface")

        // Moves 80 px right and 20 px down in two steps between the press and the release.
        surface.performTouchInput { down(center); moveBy(Offset(40f, 0f)); moveBy(Offset(40f, 20f)); up() }
        // Waits for the frame with phase 4, which the drag sends last.
        waitFor("the Release frame") { tv.touches.lastOrNull()?.phase == 4 }
        val phases = tv.touches.map { it.phase }
        assertEquals(1, phases.first())
        // The first frame has phase 1, every frame between the first and the last has phase 3, and
        // at least one frame lies in between.
        assertTrue(phases.dropLast(1).drop(1).all { it == 3 } && phases.size >= 3)
        // The rightward motion shows as x rising from the first frame to the last.
        assertTrue(tv.touches.last().x > tv.touches.first().x)

        tv.touches.clear()
        surface.performTouchInput { click(center) }
        waitFor("the Click frame") { tv.touches.any { it.phase == 5 } }
        // buttons was never cleared, so this also shows that the drag sent no button presses.
        assertEquals(listOf(Button(HidCommand.Select, true), Button(HidCommand.Select, false)), tv.buttons.toList())

        // Tapping the Connected pill opens the menu where the Directional Buttons layout is
        // chosen.
        rule.onNodeWithText("Connected").performClick()
        rule.onNodeWithText("Directional Buttons").performClick()
        rule.waitForIdle()
        tv.buttons.clear()
        val up = rule.onNodeWithContentDescription("Up")
        up.performTouchInput { down(center) }
        // Three or more downs while the finger stays down show that the press repeats.
        waitFor("repeated Up presses") { tv.buttons.count { it == Button(HidCommand.Up, true) } >= 3 }
        up.performTouchInput { up() }
        fun upPresses() = tv.buttons.count { it == Button(HidCommand.Up, true) }
        // 300 ms lets presses already under way land before the count is taken; the next 700 ms
        // must add none, which shows repeating stops on release.
        Thread.sleep(300)
        val sent = upPresses()
        Thread.sleep(700)
        assertEquals(sent, upPresses())
    }
}
