/*
 * Checks BinaryPlist's writer and reader. A dict holding every value kind must round-trip to plain
 * Kotlin values, and the reader must reject malformed files with IllegalArgumentException. The
 * bplist helper builds files by hand in the bplist00 layout: objects, then a 1-byte offset table,
 * then a 32-byte trailer. That lets each bad case change a single field.
 */
package com.ixrolix.atvremote.companion

import com.ixrolix.atvremote.companion.Plist.PBool
import com.ixrolix.atvremote.companion.Plist.PData
import com.ixrolix.atvremote.companion.Plist.PInt
import com.ixrolix.atvremote.companion.Plist.PReal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BinaryPlistTest {
    @Test
    fun dictRoundTrips() {
        val data = ByteArray(20) { it.toByte() }
        // The same value is placed twice in the array.
        val shared = pstr("shared")
        // 16 entries, so the dict's count and the long strings take the 0x0F form.
        val root = pdict(
            "small" to PInt(7), "int" to PInt(300), "big" to PInt(1L shl 40),
            "real" to PReal(2.5), "neg" to PReal(-0.125),
            "ascii" to pstr("hello"), "long" to pstr("x".repeat(20)), "utf16" to pstr("héllo ✓"),
            "data" to PData(data), "t" to PBool(true), "f" to PBool(false),
            "uid" to puid(5), "uid2" to puid(300),
            "array" to parray(PInt(1), PInt(-1), shared, shared, pdict()),
            "nested" to pdict("k" to parray(puid(0)), "r" to PReal(1e300)),
            "empty" to pstr(""),
        )
        @Suppress("UNCHECKED_CAST")
        val back = BinaryPlist.read(BinaryPlist.write(root)) as Map<String, Any?>
        assertEquals(root.entries.map { it.first }.toSet(), back.keys)
        // ByteArray equality compares identity, so data is checked with assertArrayEquals and left
        // out of the map comparison below.
        assertArrayEquals(data, back["data"] as ByteArray)
        assertEquals(
            mapOf(
                "small" to 7L, "int" to 300L, "big" to (1L shl 40), "real" to 2.5, "neg" to -0.125,
                "ascii" to "hello", "long" to "x".repeat(20), "utf16" to "héllo ✓", "t" to true, "f" to false,
                "uid" to BinaryPlist.Uid(5), "uid2" to BinaryPlist.Uid(300),
                "array" to listOf(1L, -1L, "shared", "shared", emptyMap<String, Any?>()),
                "nested" to mapOf("k" to listOf(BinaryPlist.Uid(0)), "r" to 1e300), "empty" to "",
            ),
            back - "data",
        )
    }

    /** "bplist00", [objects], a table of 1-byte offsets, and the trailer (fields overridable). */
    private fun bplist(
        vararg objects: ByteArray,
        count: Long = objects.size.toLong(),
        top: Long = 0,
        offSize: Int = 1,
        offsets: List<Int>? = null,
        tableAt: Long? = null,
    ): ByteArray {
        var body = "bplist00".toByteArray()
        // Without [offsets], each object's start is its position when appended after the 8-byte
        // magic; with [offsets], the given starts go into the table as they are.
        val starts = offsets ?: objects.map { o -> body.size.also { body += o } }
        if (offsets != null) objects.forEach { body += it }
        val table = body.size.toLong()
        // One byte per offset, matching the table's 1-byte entries.
        starts.forEach { body += it.toByte() }
        // Writes a Long as 8 big-endian bytes.
        fun be(v: Long) = ByteArray(8) { (v ushr (8 * (7 - it))).toByte() }
        // The trailer holds 6 unused bytes, the offset size, a ref size of 1, the object count,
        // the top object and the table offset, 32 bytes in all.
        return body + ByteArray(6) + byteArrayOf(offSize.toByte(), 1) + be(count) + be(top) + be(tableAt ?: table)
    }

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun readRejectsMalformedInput() {
        // Object 0 is an array (0xA1) with one ref, pointing to object 1, which is the
        // one-character ASCII string x (0x51); the file is 8 + 4 + 2 + 32 = 46 bytes long.
        val good = bplist(b(0xA1, 1), b(0x51, 'x'.code))
        assertEquals(listOf("x"), BinaryPlist.read(good))
        // Each entry breaks one rule. 39 bytes cannot hold both the magic and the trailer. Index 7
        // changes the last magic byte. The cycle is an array whose only ref points to itself. 0x5F
        // 0x11 0x10 0x00 is an ASCII string whose length is the 2-byte int 0x1000, which is 4096,
        // far beyond the data.
        val bad = mapOf(
            "short" to good.copyOf(39),
            "magic" to good.copyOf().also { it[7] = '1'.code.toByte() },
            "truncated trailer" to good.copyOf(good.size - 1),
            "offset size 0" to bplist(b(0x09), offSize = 0),
            "no objects" to bplist(b(0x09), count = 0),
            "too many objects" to bplist(b(0x09), count = 1000),
            "top out of range" to bplist(b(0x09), top = 1),
            "table in trailer" to bplist(b(0x09), tableAt = 1000),
            "table before objects" to bplist(b(0x09), tableAt = 2),
            "object offset in trailer" to bplist(b(0x09), offsets = listOf(20)),
            "ref out of range" to bplist(b(0xA1, 5)),
            "cycle" to bplist(b(0xA1, 0)),
            "dict cycle" to bplist(b(0xD1, 1, 0), b(0x51, 'k'.code)),
            "length over data" to bplist(b(0x5F, 0x11, 0x10, 0x00)),
            "string past end" to bplist(b(0x5F, 0x10, 0x28)),
            "refs past end" to bplist(b(0xAF, 0x10, 0x2A)),
            "int past end" to bplist(b(0x17)),
        )
        for ((name, bytes) in bad) {
            // Each case must fail with IllegalArgumentException, and the name labels which case
            // failed.
            assertThrows(name, IllegalArgumentException::class.java) { BinaryPlist.read(bytes) }
        }
    }
}
