package com.ixrolix.atvremote

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.pm.ShortcutManagerCompat
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.session.RemoteSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun appsSheetLaunchesAppsAndAFavoriteBecomesALauncherShortcut() {
        TestTv.connect()
        rule.onNodeWithText(tv.name).performClick()
        rule.onNodeWithText("Apps").performClick()
        // The app list loads asynchronously; "Settings" appearing is the signal that it has
        // loaded, with up to 10 s allowed.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("TV").assertExists()
        rule.onNodeWithText("Music").performTouchInput { longClick() }
        // The star marks the long-pressed app as a favorite.
        rule.onNodeWithText("★").assertExists()
        rule.onNodeWithText("TV").performClick()
        waitFor("the TV app launched") { "com.apple.TVWatchList" in tv.launched }

        // The shortcut id is "fav_" followed by the app's bundle id; single fails unless exactly
        // one shortcut matches.
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "fav_com.apple.TVMusic" }
        // Starting a fresh activity with the shortcut's own intent is what a launcher tap would
        // do.
        val fromShortcut = Robolectric.buildActivity(MainActivity::class.java, shortcut.intent).setup()
        waitFor("the favorite launched from its shortcut") { "com.apple.TVMusic" in tv.launched }

        // Recreated (rotated, say), the activity does not launch the favorite again.
        tv.launched.clear()
        fromShortcut.recreate()
        // Launching another app and waiting for it gives any repeated favorite launch from the
        // recreated activity time to land in tv.launched.
        RemoteSession.launchApp("com.apple.TVWatchList")
        waitFor("the TV app launched again") { "com.apple.TVWatchList" in tv.launched }
        // The exact list shows that the only launch after clearing was the explicit one.
        assertEquals(listOf("com.apple.TVWatchList"), tv.launched)
    }
}
