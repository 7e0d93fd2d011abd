/*
 * Checks that AirPlayClient.playbackInfo reads playback figures from both XML and binary plist
 * replies. A thread on a loopback ServerSocket answers in the TV's place. For each request it
 * reads up to the blank line that ends the head and answers 200 with the next body, XML first and
 * then binary. The client connects once and makes both playbackInfo calls over the same socket.
 */
package com.ixrolix.atvremote.airplay

import com.ixrolix.atvremote.companion.BinaryPlist
import com.ixrolix.atvremote.companion.Plist.PBool
import com.ixrolix.atvremote.companion.Plist.PReal
import com.ixrolix.atvremote.companion.pdict
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackInfoTest {
    /** Reads one request head; false at end of stream. */
    private fun readHead(input: InputStream): Boolean {
        var tail = 0
        // Each byte is shifted into tail, so tail always holds the last four bytes read; the loop
        // ends on CR LF CR LF, and a read of -1 makes the method return false.
        while (tail != 0x0D0A0D0A) tail = (tail shl 8) or input.read().also { if (it < 0) return false }
        return true
    }

    @Test
    fun playbackInfoParsesXmlAndBinaryPlists() = runBlocking {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <plist version="1.0"><dict>
            <key>duration</key><real>120.5</real>
            <key>position</key>
            <integer>30</integer>
            <key>rate</key><real>1</real>
            </dict></plist>""".toByteArray()
        val binary = BinaryPlist.write(
            pdict(
                "duration" to PReal(600.0), "position" to PReal(42.25), "rate" to PReal(0.0),
                "readyToPlay" to PBool(true),
            ),
        )
        // A backlog of 1 is enough for the single client connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val tv = thread {
                server.accept().use { s ->
                    for (body in listOf(xml, binary)) {
                        // Stops answering if the client closes early.
                        if (!readHead(s.getInputStream())) return@use
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
                    }
                }
            }
            val client = AirPlayClient(server.inetAddress.hostAddress!!, server.localPort)
            client.connectRaw()
            // The integer position 30 in the XML arrives as 30.0, and the extra readyToPlay key in
            // the binary reply leaves the three compared fields unchanged.
            assertEquals(PlaybackInfo(120.5, 30.0, 1.0), client.playbackInfo())
            assertEquals(PlaybackInfo(600.0, 42.25, 0.0), client.playbackInfo())
            client.close()
            // Waits for the server thread to send both answers before the socket closes.
            tv.join()
        }
    }
}
