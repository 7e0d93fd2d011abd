/*
 * Checks that HapCredentials comes back equal, with an equal hash code, after serialize then
 * parse. It also checks that equality follows field contents, that the stored text is colon-joined
 * lower-case hex, and that parse rejects malformed text with IllegalArgumentException.
 */
package com.ixrolix.atvremote.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HapCredentialsTest {
    @Test
    fun parseOfSerializeGivesEqualCredentials() {
        val creds = HapCredentials(ByteArray(32) { (it * 8).toByte() }, ByteArray(32) { (255 - it).toByte() },
            "ATV-1".toByteArray(), "client".toByteArray())
        val back = HapCredentials.parse(creds.serialize())
        assertEquals(creds, back)
        assertEquals(creds.hashCode(), back.hashCode())
        assertNotEquals(creds, back.copy(atvId = "ATV-2".toByteArray()))
        // The stored form: lower-case hex fields joined by ':'; an empty field stays empty.
        val small = HapCredentials(byteArrayOf(1), byteArrayOf(0xAB.toByte()), ByteArray(0), byteArrayOf(0x10))
        assertEquals("01:ab::10", small.serialize())
        assertEquals(small, HapCredentials.parse("01:ab::10"))
    }

    @Test
    fun malformedStringsThrow() {
        // Empty text, three fields, five fields and an odd-length hex field must each throw, and
        // the bad string doubles as the failure message.
        for (bad in listOf("", "aa:bb:cc", "aa:bb:cc:dd:ee", "a:bb:cc:dd")) {
            assertThrows(bad, IllegalArgumentException::class.java) { HapCredentials.parse(bad) }
        }
    }
}
