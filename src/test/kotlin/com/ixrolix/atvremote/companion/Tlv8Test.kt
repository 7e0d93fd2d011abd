/*
 * Checks that Tlv8.write splits a value longer than 255 bytes into consecutive items of one type
 * and writes an empty value as a zero-length item, and that Tlv8.read rejoins the pieces in the
 * map's order.
 */
package com.ixrolix.atvremote.companion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Tlv8Test {
    @Test
    fun longValuesFragmentInto255ByteItemsAndJoinBackInMapOrder() {
        val long = ByteArray(600) { it.toByte() }
        val full = ByteArray(255) { 7 }
        val bytes = Tlv8.write(linkedMapOf(6 to byteArrayOf(3), 5 to long, 3 to ByteArray(0), 4 to full))
        // 6: one item; 5: 255 + 255 + 90; 3: an empty item; 4: exactly one full item.
        assertEquals(3 + 257 + 257 + 92 + 2 + 257, bytes.size)
        // Each item is 2 header bytes plus its value, so the headers sit at 0, 3, 260, 517, 609
        // and 611.
        val headers = listOf(0, 3, 260, 517, 609, 611).map { (bytes[it].toInt() and 0xFF) to (bytes[it + 1].toInt() and 0xFF) }
        assertEquals(listOf(6 to 1, 5 to 255, 5 to 255, 5 to 90, 3 to 0, 4 to 255), headers)

        val back = Tlv8.read(bytes)
        assertEquals(listOf(6, 5, 3, 4), back.keys.toList())
        assertArrayEquals(long, back[5])
        assertArrayEquals(ByteArray(0), back[3])
        assertArrayEquals(full, back[4])
    }
}
