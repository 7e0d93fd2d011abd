// Stand-in for an Apple TV (a device these machines lack): the start command, the app against it.
package com.ixrolix.atvremote.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixrolix.atvremote.MainActivity
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the real MainActivity under Robolectric with the stand-in running and discovered, opens
 * the device menu, prints the screen's texts and the PIN, and saves target/remote-start.png.
 * Named so that a plain `mvn test` skips it:
 * `mvn -B test -Dtest=RemoteStart -Dsurefire.failIfNoSpecifiedTests=false` (`-Datv.pin=1234` fixes the PIN).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteStart {
    private val tv = AppleTvStandIn()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = tv.close()

    @Test
    fun start() {
        StandInDiscovery.announce(rule.activity, tv)
        rule.waitUntil(10_000) { "Choose Apple TV" in texts() }
        rule.onNodeWithText("Choose Apple TV").performClick()
        rule.waitUntil(10_000) { tv.name in texts() }
        rule.waitForIdle()
        println("Screen texts: " + texts().joinToString(" | "))
        println("Apple TV stand-in \"${tv.name}\": PIN ${tv.pin}, companion link 127.0.0.1:${tv.companionPort}, AirPlay 127.0.0.1:${tv.airplayPort}")
        // captureToImage() times out under Robolectric: every window's views (the activity's, then
        // popups such as the menu) are drawn instead, each at its place on the screen.
        val root = rule.activity.window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread {
            val canvas = Canvas(image)
            val windows = WindowManagerGlobal.getInstance()
            for (name in windows.viewRootNames) {
                val view = windows.getRootView(name)
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
        }
        val file = File("target/remote-start.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
