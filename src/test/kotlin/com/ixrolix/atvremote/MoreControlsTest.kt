/*
 * Drives the More Controls and Settings screens of MainActivity through Compose semantics and
 * checks that each control reaches the TV that TestTv serves, or reaches stored settings. Both
 * tests first pair through TestTv.connect. They then open the device menu from the pill that shows
 * the TV's name and tap a row. The tap helper scrolls every target into view before clicking, so
 * rows outside the visible area can be reached. Results are polled with waitFor or rule.waitUntil,
 * because commands reach the TV over a socket, off the main thread.
 */
package com.ixrolix.atvremote

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.session.RemoteSession
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreControlsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Pairs if the session is not already Connected, then taps the pill labelled with the TV's
     * name to open the menu and picks [row] from it.
     */
    private fun open(row: String) {
        TestTv.connect()
        rule.onNodeWithText(tv.name).performClick()
        tap(row)
    }

    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Moves a slider by invoking its SetProgress semantics action with the target value, instead
     * of dragging it.
     */
    private fun SemanticsNodeInteraction.slide(to: Float) =
        performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    /**
     * Counts the Home events the TV recorded with the given down flag; one full press is a down
     * event followed by an up event.
     */
    private fun homes(down: Boolean) = tv.buttons.count { it.command == HidCommand.Home && it.down == down }

    @Test fun moreControlsReachTheTv() {
        open("More Controls")
        // The user list, which shows Sam, and the TV's volume must both have arrived, or the
        // slider and the user row would act on empty state.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sam")).fetchSemanticsNodes().isNotEmpty() && state.volume != null }
        rule.onNodeWithContentDescription("Volume").slide(0.8f)
        // Volume is carried as a fraction here: 0.8 on the slider must reach the TV within 0.01.
        waitFor("the volume") { abs(tv.volume - 0.8) < 0.01 }

        tap("15 min")
        // With 15 minutes the end time lies about 900,000 ms ahead; 5 s of slack covers the UI
        // round trip.
        val ahead = (state.sleepTimerEndAt ?: 0L) - System.currentTimeMillis()
        assertTrue("sleeps in $ahead ms", abs(ahead - 15 * 60_000L) < 5_000)
        // A timer that runs out on a TV already asleep leaves it asleep.
        tv.asleep = true
        // Cleared so the assertions below see only what the expiring timer sends.
        tv.buttons.clear()
        // A zero timer expires at once, so the session acts on its expiry now.
        RemoteSession.setSleepTimer(0)
        // Two events, a down and an up, make one press.
        waitFor("the timer run out") { state.sleepTimerEndAt == null && tv.buttons.size >= 2 }
        // Only Sleep is pressed, and the asleep flag stays true, so the expiry does not wake the
        // TV.
        assertEquals(listOf(HidCommand.Sleep), tv.buttons.map { it.command }.distinct())
        assertTrue(tv.asleep)

        tap("−10 s")
        tap("+10 s")
        // Order matters here: the backward skip must arrive first.
        waitFor("both skips") { tv.skips == listOf(-10.0, 10.0) }

        tv.buttons.clear()
        tap("App Switcher")
        // App Switcher sends two full Home presses, which means two downs and two ups.
        waitFor("two Home presses") { homes(true) == 2 && homes(false) == 2 }
        tap("Control Center")
        waitFor("Home down") { homes(true) == 3 }
        // The timer starts when the test sees the down, so the measured hold is a little shorter
        // than the real one; the 800 to 3,000 ms range allows for the polling.
        val downAt = System.currentTimeMillis()
        waitFor("Home up") { homes(false) == 3 }
        assertTrue("Home held", System.currentTimeMillis() - downAt in 800..3_000)

        tap("Sam")
        // Tapping the Sam row must make the TV report C3D4 as its current user, after which the
        // screen confirms the switch.
        waitFor("the user switched") { tv.currentUser == "C3D4" }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Switched user")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun settingsPersistAcrossANewRepository() {
        open("Settings")
        rule.onNodeWithContentDescription("Trackpad Sensitivity").slide(1.5f)
        tap("Haptics")
        tap("Keep Screen On")
        // A fresh repository reads from storage rather than from the screen's instance, so this
        // shows the values were persisted.
        val repo = RemoteRepository(app)
        // Writes land asynchronously, so the read is retried until all three values match.
        waitFor("the settings stored") {
            runBlocking { repo.sensitivity() == 1.5f && !repo.haptics() && repo.keepAwake() }
        }
    }
}
