/*
 * Keeps one key and one block counter per direction, so wrap must see the outgoing stream and
 * unwrap the incoming stream in order. The counter is the nonce: a skipped, repeated or reordered
 * block makes decryption fail. unwrap may be given the socket's bytes in any chunking, because a
 * partial block is held in pending until the rest arrives.
 */
package com.ixrolix.atvremote.airplay

import com.ixrolix.atvremote.crypto.Crypto
import java.io.ByteArrayOutputStream

/**
 * Framing of the AirPlay control channel: bytes pass through unchanged until [enable], then each
 * direction travels in ChaCha20-Poly1305 blocks of 2-byte little-endian length (at most 1024),
 * ciphertext and 16-byte tag, the length bytes being the associated data.
 */
class AirPlayCrypto {
    companion object {
        /**
         * A block carries at most this many plaintext bytes, which keeps the length well inside
         * its two bytes.
         */
        private const val MAX_BLOCK = 1024
        private const val TAG_SIZE = 16
    }

    private var outKey: ByteArray? = null
    private var inKey: ByteArray? = null
    /**
     * Each counter advances once per block; outgoing and incoming sides count separately.
     */
    private var outCounter = 0L
    private var inCounter = 0L
    /** Received bytes of a block that is not complete yet. */
    private var pending = ByteArray(0)

    /** Starts encrypting with fresh keys; both block counters restart at 0. */
    fun enable(outKey: ByteArray, inKey: ByteArray) {
        this.outKey = outKey
        this.inKey = inKey
        outCounter = 0
        inCounter = 0
        // Drops any partial block left over from earlier keys.
        pending = ByteArray(0)
    }

    /** Splits [plain] into encrypted blocks, or returns it unchanged before [enable]. */
    fun wrap(plain: ByteArray): ByteArray {
        val key = outKey ?: return plain
        val out = ByteArrayOutputStream()
        var off = 0
        // An empty input gives an empty output, with no block at all.
        while (off < plain.size) {
            // For example, 2500 bytes go out as blocks of 1024, 1024 and 452 plaintext bytes, each
            // written as 2 + n + 16 bytes.
            val n = minOf(MAX_BLOCK, plain.size - off)
            // Little-endian length: 452 is 0x01C4, written as C4 then 01.
            val aad = byteArrayOf(n.toByte(), (n shr 8).toByte())
            out.write(aad)
            out.write(Crypto.chachaEncrypt(key, nonce(outCounter++), plain.copyOfRange(off, off + n), aad))
            off += n
        }
        return out.toByteArray()
    }

    /**
     * Decrypts every whole block that [chunk] completes and keeps the rest for the next call, or
     * returns [chunk] unchanged before [enable].
     */
    fun unwrap(chunk: ByteArray): ByteArray {
        val key = inKey ?: return chunk
        val buf = pending + chunk
        val out = ByteArrayOutputStream()
        var off = 0
        while (buf.size - off >= 2) {
            // The length is the plaintext size; the block on the wire also holds the 16-byte tag.
            val n = (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)
            val end = off + 2 + n + TAG_SIZE
            // With fewer than 2 + n + 16 bytes available, the block waits for the next chunk.
            if (buf.size < end) break
            val aad = buf.copyOfRange(off, off + 2)
            out.write(Crypto.chachaDecrypt(key, nonce(inCounter++), buf.copyOfRange(off + 2, end), aad))
            off = end
        }
        // Whatever did not form a whole block, even a single length byte, is carried over.
        pending = buf.copyOfRange(off, buf.size)
        return out.toByteArray()
    }

    /** 12-byte nonce: 4 zero bytes, then the block counter as 8 little-endian bytes. */
    private fun nonce(counter: Long): ByteArray {
        val n = ByteArray(12)
        // Bytes 0 to 3 stay zero; counter 1 sets byte 4 to 1 and leaves the rest zero.
        for (i in 0 until 8) n[4 + i] = (counter shr (8 * i)).toByte()
        return n
    }
}
