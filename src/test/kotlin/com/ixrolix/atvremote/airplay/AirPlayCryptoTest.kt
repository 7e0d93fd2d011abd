/*
 * Checks AirPlayCrypto's framing. Before enable it passes bytes through unchanged. After enable it
 * splits data into blocks of at most 1024 bytes. Each block is a 2-byte little-endian length
 * followed by ChaCha20-Poly1305 ciphertext and a 16-byte tag. unwrap rebuilds the plain stream
 * from reads cut at any point. Two instances with swapped keys act as the two ends.
 */
package com.ixrolix.atvremote.airplay

import com.ixrolix.atvremote.crypto.Crypto
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AirPlayCryptoTest {
    @Test
    fun blocksWrapAndUnwrapAcrossSplitReads() {
        val client = AirPlayCrypto()
        val tv = AirPlayCrypto()
        val head = "GET / HTTP/1.1\r\n\r\n".toByteArray()
        // Without keys, wrap and unwrap return their input unchanged.
        assertArrayEquals(head, client.wrap(head))
        assertArrayEquals(head, client.unwrap(head))

        val write = Crypto.randomBytes(32)
        val read = Crypto.randomBytes(32)
        client.enable(write, read)
        // Each side's write key is the other side's read key.
        tv.enable(read, write)
        val first = Crypto.randomBytes(2500)
        val second = Crypto.randomBytes(10)
        val wire = client.wrap(first) + client.wrap(second)
        // 1024 + 1024 + 452, then 10: each block 2 length bytes and a 16-byte tag more.
        assertEquals(2510 + 4 * 18, wire.size)
        // The first length field is 1024, written little-endian as 0x00 0x04.
        assertArrayEquals(byteArrayOf(0x00, 0x04), wire.copyOf(2))
        // The facts' layout: nonce = 4 zero bytes + little-endian counter, length bytes as AAD.
        val nonce1 = ByteArray(12).also { it[4] = 1 }
        assertArrayEquals(
            first.copyOfRange(1024, 2048),
            Crypto.chachaDecrypt(write, nonce1, wire.copyOfRange(1044, 2084), wire.copyOfRange(1042, 1044)),
        )

        // Cut inside a length field, inside a block, then several blocks in one chunk.
        val out = ByteArrayOutputStream()
        // The chunk bounds are 0 to 1, 1 to 500, 500 to 1043, and 1043 to the end; the 1043 cut
        // falls between the two length bytes of the second block.
        listOf(0, 1, 500, 1043, wire.size).zipWithNext { a, b -> out.write(tv.unwrap(wire.copyOfRange(a, b))) }
        assertArrayEquals(first + second, out.toByteArray())

        val reply = Crypto.randomBytes(1024)
        // The reply direction exercises the other key of each pair.
        assertArrayEquals(reply, client.unwrap(tv.wrap(reply)))
    }
}
