package com.ixrolix.atvremote

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.HidCommand.*
import com.ixrolix.atvremote.stubs.AppleTvStandIn.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Runs [action] and waits until the stand-in saw exactly [command] pressed, then released. */
    private fun pressed(command: HidCommand, action: () -> Unit) {
        tv.buttons.clear()
        action()
        // Waiting for at least two entries and then comparing the whole list means extra or
        // misordered events still fail the assertion.
        waitFor("$command") { tv.buttons.size >= 2 }
        assertEquals(listOf(Button(command, true), Button(command, false)), tv.buttons.toList())
    }

    /**
     * Sends press and release as separate pointer events instead of a click gesture.
     */
    private fun hold(description: String) =
        rule.onNodeWithContentDescription(description).performTouchInput { down(center); up() }

    @Test fun screenButtonsReachTheTv() {
        TestTv.connect()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Mute").performClick()
        waitFor("mute") { tv.volume == 0.0 }
        pressed(Sleep) { rule.onNodeWithContentDescription("Power").performClick() }
        assertTrue(tv.asleep)
        pressed(PlayPause) { rule.onNodeWithContentDescription("Play/Pause").performClick() }
        // Back maps to the Menu command and the TV button maps to Home.
        pressed(Menu) { hold("Back") }
        pressed(Home) { hold("TV") }
        pressed(VolumeUp) { hold("Volume Up") }
        pressed(VolumeDown) { hold("Volume Down") }
    }

    @Test fun hardwareVolumeKeysHoldWhileConnected() {
        TestTv.connect()
        val activity = rule.activity
        // KeyEvent(downTime, eventTime, action, code, repeat); a repeat above 0 is how Android
        // marks auto-repeated key-downs.
        fun key(action: Int, code: Int, repeat: Int = 0) = KeyEvent(0, 0, action, code, repeat)
        for ((code, command) in listOf(KeyEvent.KEYCODE_VOLUME_UP to VolumeUp, KeyEvent.KEYCODE_VOLUME_DOWN to VolumeDown)) {
            pressed(command) {
                // A true return means the activity consumed the key, so the phone's own volume is
                // not changed.
                assertTrue(activity.onKeyDown(code, key(KeyEvent.ACTION_DOWN, code)))
                // Auto-repeat while the key stays down sends nothing more.
                assertTrue(activity.onKeyDown(code, key(KeyEvent.ACTION_DOWN, code, repeat = 1)))
                // The key-up produces the release entry that pressed expects after the single
                // press.
                assertTrue(activity.onKeyUp(code, key(KeyEvent.ACTION_UP, code)))
            }
        }
    }
}
