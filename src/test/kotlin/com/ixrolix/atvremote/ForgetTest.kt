/*
 * Tests forgetting a paired TV. After connecting, it opens the device menu from the pill and
 * long-presses the TV's row. It then confirms the Forget dialog and checks that the session falls
 * back to Phase.NoDevice and that both the stored paired devices and the session's paired list are
 * empty.
 */
package com.ixrolix.atvremote

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.session.Phase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgetTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun longPressThenForgetRemovesTheDevice() {
        TestTv.connect()
        // The pill names the connected TV; in the open menu its paired row comes last.
        rule.onNodeWithText(tv.name).performClick()
        // More than one node with the TV's name means the menu is open: one is the pill and
        // another is the row.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(tv.name)).fetchSemanticsNodes().size > 1 }
        rule.onAllNodes(hasText(tv.name)).onLast().performTouchInput { longClick() }
        rule.onNodeWithText("Forget \u201c${tv.name}\u201d?").assertExists()
        rule.onNodeWithText("Forget").performClick()
        rule.waitUntil(10_000) { state.phase == Phase.NoDevice }
        // A new RemoteRepository reads what was persisted, so this checks storage, not just
        // in-memory state.
        assertTrue(runBlocking { RemoteRepository(TestTv.app).pairedDevices() }.isEmpty())
        assertTrue(state.paired.isEmpty())
    }
}
