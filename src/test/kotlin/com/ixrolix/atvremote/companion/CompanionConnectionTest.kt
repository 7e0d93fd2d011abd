/*
 * Checks CompanionConnection's frame format against a loopback ServerSocket that acts as the peer.
 * Each frame is a type byte and a 3-byte big-endian length, followed by the body. Frames sent
 * before enableEncryption go out in plain text. After that, each non-empty body is sealed with the
 * first key, using the header as associated data and a nonce built from a counter. The counter
 * advances only on non-empty frames.
 */
package com.ixrolix.atvremote.companion

import com.ixrolix.atvremote.crypto.Crypto
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CompanionConnectionTest {
    @Test
    fun encryptedFramesCountTheTagAndUseLittleEndianCounterNonces() = runBlocking {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val scope = CoroutineScope(Job())
            val conn = CompanionConnection(server.inetAddress.hostAddress!!, server.localPort, scope)
            // connect returns before accept runs, which works because the connection waits in the
            // backlog.
            conn.connect()
            val peer = DataInputStream(server.accept().getInputStream())
            // Reads one frame: 4 header bytes, then the 24-bit length from bytes 1 to 3, then that
            // many body bytes.
            fun frame(): Pair<ByteArray, ByteArray> {
                val header = ByteArray(4).also { peer.readFully(it) }
                val length = ((header[1].toInt() and 0xFF) shl 16) or ((header[2].toInt() and 0xFF) shl 8) or
                    (header[3].toInt() and 0xFF)
                return header to ByteArray(length).also { peer.readFully(it) }
            }
            // Puts the counter in byte 0 only, which is enough for the small counters used here.
            fun nonce(counter: Int) = ByteArray(12).also { it[0] = counter.toByte() }

            // nextNonce lays out the 64-bit counter little-endian in the first 8 bytes, followed
            // by 4 zero bytes.
            assertArrayEquals(
                byteArrayOf(8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0),
                conn.nextNonce(0x0102030405060708),
            )
            val key = Crypto.randomBytes(32)
            val payload = ByteArray(100) { it.toByte() }
            conn.sendFrame(FrameType.E_OPACK, byteArrayOf(1, 2, 3))
            // Only frames sent after this call are encrypted, and the first key seals outgoing
            // frames, as the decrypts below show.
            conn.enableEncryption(key, Crypto.randomBytes(32))
            conn.sendFrame(FrameType.E_OPACK, payload)
            conn.sendFrame(FrameType.NoOp, ByteArray(0))
            conn.sendFrame(FrameType.E_OPACK, byteArrayOf(9))

            val (h0, b0) = frame()
            // Type 8 for E_OPACK, length 3, and the body in plain text.
            assertArrayEquals(byteArrayOf(8, 0, 0, 3, 1, 2, 3), h0 + b0)
            // 100 bytes + 16-byte tag = 0x74; the header is the associated data.
            val (h1, b1) = frame()
            assertArrayEquals(byteArrayOf(8, 0, 0, 0x74), h1)
            assertArrayEquals(payload, Crypto.chachaDecrypt(key, nonce(0), b1, h1))
            // An empty frame stays empty and uses no counter value.
            val (h2, b2) = frame()
            // The NoOp frame has type 1.
            assertArrayEquals(byteArrayOf(1, 0, 0, 0), h2)
            assertEquals(0, b2.size)
            val (h3, b3) = frame()
            // 1 byte plus the 16-byte tag gives 17, sealed under counter 1 because the empty frame
            // used no counter value.
            assertArrayEquals(byteArrayOf(8, 0, 0, 17), h3)
            assertArrayEquals(byteArrayOf(9), Crypto.chachaDecrypt(key, nonce(1), b3, h3))
            conn.close()
            scope.cancel()
        }
    }
}
