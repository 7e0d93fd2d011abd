package com.ixrolix.atvremote

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.service.KeyboardService
import com.ixrolix.atvremote.stubs.AppleTvStandIn.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardNotificationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun enabledServicePostsTheKeyboardNotificationAndItsActionsReachTheTv() {
        // Android 13 and later need this permission before any notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestTv.connect()
        rule.onNodeWithText("Connected").performClick()
        rule.onNodeWithText("Keyboard Notifications").performClick()
        // Robolectric only records the start request without running the service, so it is created
        // by hand below.
        assertEquals(KeyboardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(TestTv.state.kbNotifications)

        Robolectric.buildService(KeyboardService::class.java).create()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        tv.raiseTextStarted()
        waitFor("the keyboard notification") { notifications.getNotification(KeyboardService.ID_KEYBOARD) != null }
        // single fails unless the keyboard notification carries exactly one action.
        val type = notifications.getNotification(KeyboardService.ID_KEYBOARD).actions.single()
        assertEquals(KeyboardService.KEY_TEXT, type.remoteInputs.single().resultKey)

        // The status notification's quick actions go through CommandReceiver to the TV.
        val actions = notifications.getNotification(KeyboardService.ID_FGS).actions.associateBy { it.title.toString() }
        actions.getValue("+10s").actionIntent.send()
        actions.getValue("-10s").actionIntent.send()
        waitFor("the skips") { tv.skips.size >= 2 }
        // Skips must arrive in the order sent: +10 s, then -10 s.
        assertEquals(listOf(10.0, -10.0), tv.skips.toList())
        // Clears the button log so earlier presses cannot satisfy the Play/Pause check.
        tv.buttons.clear()
        actions.getValue("Play/Pause").actionIntent.send()
        waitFor("Play/Pause") { tv.buttons.size >= 2 }
        assertEquals(listOf(Button(HidCommand.PlayPause, true), Button(HidCommand.PlayPause, false)), tv.buttons.toList())
    }
}
