/*
 * Pins Opack's encoding to fixed byte vectors and checks round trips, where unpack returns the
 * value with the number of bytes it consumed and leaves trailing bytes alone. It covers repeat
 * references, the open-ended form for collections of fifteen entries, and a large mixed value.
 */
package com.ixrolix.atvremote.opack

import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OpackTest {
    /**
     * Turns space-separated hex pairs, such as "E1 42", into bytes.
     */
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun factsVectorsPackAndUnpack() {
        val vectors = listOf<Pair<Any, ByteArray>>(
            mapOf("_i" to "_hidC") to hex("E1 42 5F 69 45 5F 68 69 64 43"),
            1000L to hex("31 E8 03"),
            listOf("a", "a") to hex("D2 41 61 A0"),
            true to hex("01"),
            0.5 to hex("36 00 00 00 00 00 00 E0 3F"),
        )
        for ((value, bytes) in vectors) {
            assertArrayEquals("$value", bytes, Opack.pack(value))
            // A trailing byte is not consumed.
            assertEquals(value to bytes.size, Opack.unpack(bytes + 0x04))
        }
        val data = ByteArray(16) { it.toByte() }
        // Raw bytes pack as the byte 80 followed by the data unchanged. The unpacked ByteArray is
        // compared by content, because arrays have no content equality.
        assertArrayEquals(hex("80") + data, Opack.pack(data))
        assertArrayEquals(data, Opack.unpack(hex("80") + data).first as ByteArray)
    }

    @Test
    fun referencesCoverRepeatsOfLongerEncodings() {
        // 1 is one byte and not kept; a collection is kept after its items, and its encoding
        // uses the references of its items, so the second map is E1 A0 A2, not a reference.
        val packed = Opack.pack(listOf(1, "a", listOf(1, 2), "a", listOf(1, 2), mapOf("a" to 1000), mapOf("a" to 1000)))
        assertArrayEquals(hex("D7 09 41 61 D2 09 0A A0 A1 E1 A0 31 E8 03 E1 A0 A2"), packed)
        val pair = listOf(1L, 2L)
        val map = mapOf("a" to 1000L)
        // Unpacking gives Long for the Int items that were packed, so the expected value is
        // written with Long literals.
        assertEquals(listOf(1L, "a", pair, "a", pair, map, map) to packed.size, Opack.unpack(packed))
        // A reference past the values kept so far must make unpack throw.
        assertThrows(IllegalArgumentException::class.java) { Opack.unpack(hex("D2 41 61 A1")) }
    }

    @Test
    fun fifteenEntriesAreOpenEnded() {
        val list = List(15) { it.toLong() }
        val packedList = Opack.pack(list)
        // Fifteen items get the header DF without a count, then the items as single bytes from 8
        // upward, and a closing 03. Fourteen items still give the counted header DE.
        assertArrayEquals(hex("DF") + ByteArray(15) { (8 + it).toByte() } + hex("03"), packedList)
        assertEquals(list to packedList.size, Opack.unpack(packedList + 0x04))
        assertEquals(0xDE, Opack.pack(List(14) { 0 })[0].toInt() and 0xFF)

        val map = (0 until 15).associate { "k$it" to it.toLong() }
        val packedMap = Opack.pack(map)
        assertEquals(0xEF, packedMap.first().toInt() and 0xFF)
        assertEquals(0x03.toByte(), packedMap.last())
        assertEquals(map to packedMap.size, Opack.unpack(packedMap + 0x04))
    }

    @Test
    fun mixedNestedValueRoundTrips() {
        // The values mix small and 40-bit integers with a negative one, float, double, null,
        // strings both short and over 65535 bytes, and lists past fifteen entries, so that each
        // encoding must come back equal.
        val value = linkedMapOf<Any?, Any?>(
            "ints" to listOf(0L, 39L, 40L, 255L, 256L, 65536L, 0xFFFFFFFFL, 1L shl 40, -2L),
            "reals" to listOf(1.25f, -3.5),
            "flags" to listOf(true, false, null),
            "uuid" to UUID.randomUUID(),
            "strings" to listOf("x".repeat(32), "x".repeat(33), "é".repeat(150), "y".repeat(70000)),
            "open" to List(20) { mapOf("s$it" to listOf(it.toLong())) },
            "nested" to mapOf("m" to mapOf("_c" to listOf(emptyMap<Any, Any>(), emptyList<Any>()))),
        )
        // The byte arrays sit under "data" and are checked one by one, because map equality would
        // compare arrays by identity.
        val data = listOf(ByteArray(40) { it.toByte() }, ByteArray(300) { it.toByte() }, ByteArray(70000))
        val packed = Opack.pack(value + ("data" to data))
        val (back, used) = Opack.unpack(packed)
        @Suppress("UNCHECKED_CAST")
        back as Map<Any?, Any?>
        assertEquals(packed.size, used)
        assertEquals(value, back - "data")
        (back["data"] as List<*>).forEachIndexed { i, d -> assertArrayEquals(data[i], d as ByteArray) }
    }
}
