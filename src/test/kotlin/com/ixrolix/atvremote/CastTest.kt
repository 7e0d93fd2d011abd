package com.ixrolix.atvremote

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.session.RemoteSession
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Shares the clip as a gallery would: its name and size, and a descriptor to read it. */
    class Clips : ContentProvider() {
        // Resolved on each access; the test writes this file before the provider is queried.
        private val clip get() = File(context!!.cacheDir, "clip.mp4")
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(projection).apply {
                // Every requested column gets a value: the size column gets the file's byte
                // length, and any other column gets the file name. The code assumes the caller
                // passes a projection.
                addRow(projection!!.map { if (it == OpenableColumns.SIZE) clip.length() else clip.name })
            }
        // Hands out a read-only descriptor, so the app can only read the clip.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test fun sharedVideoPairsPlaysAndStopsThenAUrlCastReusesThePairing() {
        TestTv.connect()
        // Writes 300 000 bytes; only the length matters to the assertions below.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // The authority must match the one in the share URI, or the app's content resolver finds
        // no provider.
        Robolectric.setupContentProvider(Clips::class.java, "com.ixrolix.atvremote.test.clips")
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ixrolix.atvremote.test.clips/clip.mp4"))
        // Starting MainActivity with an ACTION_SEND intent is how a gallery share arrives.
        Robolectric.buildActivity(MainActivity::class.java, share).setup()

        waitFor("the cast PIN prompt") { state.castPinDevice != null }
        // The PIN goes into the first editable field, which is the cast PIN prompt.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(tv.pin)
        waitFor("playback reported") { (state.cast?.duration ?: 0.0) > 0.0 }
        assertEquals(clip.length(), tv.fetchedBytes)
        // The file is read in 262 144-byte chunks: 300 000 bytes needs ranges 0–262143 and
        // 262144–524287. The second range runs past the end, so only the remaining 37 856 bytes
        // come back, and the total matches the file length.
        assertEquals(listOf("bytes=0-262143", "bytes=262144-524287"), tv.fetchRanges)
        assertEquals("clip.mp4", state.cast?.title)
        assertEquals(300.0, state.cast!!.duration, 0.01)

        RemoteSession.castPlayPause()
        // Pause is observed as a playback rate of 0.0.
        waitFor("paused") { tv.rate == 0.0 }
        RemoteSession.castScrub(120.0)
        // Allows up to one second of difference from the requested position.
        waitFor("scrubbed") { abs(tv.position - 120.0) < 1 }
        RemoteSession.stopCast()
        waitFor("stopped") { tv.stopped }

        // Port 0 lets the OS pick a free port, which web.address.port reads back.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Answers 200 with a fixed 2 000-byte length and a body of that size.
            createContext("/film.mp4") { it.sendResponseHeaders(200, 2_000); it.responseBody.use { b -> b.write(ByteArray(2_000)) } }
            start()
        }
        try {
            RemoteSession.castUrl("http://127.0.0.1:${web.address.port}/film.mp4")
            // Both conditions are needed: all 2 000 bytes were fetched, and the stopped flag from
            // the earlier stop has been cleared by the new cast.
            waitFor("the URL fetched") { tv.fetchedBytes == 2_000L && !tv.stopped }
            waitFor("the URL playing") { state.cast?.duration == 2.0 }
            // A null prompt shows the pairing from the shared-video cast was reused.
            assertNull("no second PIN", state.castPinDevice)
        } finally {
            // Stops with no delay and runs even when an assertion fails, so the port is freed.
            web.stop(0)
        }
    }
}
