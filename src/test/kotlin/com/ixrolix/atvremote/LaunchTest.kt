package com.ixrolix.atvremote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import com.ixrolix.atvremote.TestTv.tv
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launchWithNothingPairedAsksForAnAppleTv() {
        rule.onNodeWithText("Choose Apple TV").assertIsDisplayed()
        rule.onNodeWithText("Choose an Apple TV above").assertIsDisplayed()
    }

    @Test fun discoveredStandInAppearsInTheDeviceMenu() {
        TestTv.discover()
        rule.onNodeWithText("Choose Apple TV").performClick()
        // Discovery runs asynchronously, so the test waits up to 10 s for the name to appear.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(tv.name)).fetchSemanticsNodes().isNotEmpty() }
        // Taking the first match avoids a failure if the model text appears in more than one node.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Apple TV 4K (3rd gen)"))[0].assertIsDisplayed()
    }
}
