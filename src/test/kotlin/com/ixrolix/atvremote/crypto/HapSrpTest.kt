/*
 * Runs HapSrp's calls in their required order against SrpServer: step1 with the PIN, step2 with
 * the server's public key and salt, then verifyServerProof. A matching PIN gives both sides the
 * same 64-byte session key, while a wrong PIN makes the server's verify return null and leaves it
 * with no key.
 */
package com.ixrolix.atvremote.crypto

import com.ixrolix.atvremote.stubs.SrpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HapSrpTest {
    @Test
    fun rightPinAgreesOnTheKeyAndWrongPinFailsTheProof() {
        val server = SrpServer("1234")
        val client = HapSrp().apply { step1("1234") }
        val (clientPub, m1) = client.step2(server.publicKey, server.salt)
        val m2 = server.verify(clientPub, m1)
        assertNotNull(m2)
        assertTrue(client.verifyServerProof(m2!!))
        assertEquals(64, client.sessionKey.size)
        assertArrayEquals(server.sessionKey, client.sessionKey)

        val other = SrpServer("1234")
        val wrong = HapSrp().apply { step1("4321") }
        val (wrongPub, wrongM1) = wrong.step2(other.publicKey, other.salt)
        assertNull(other.verify(wrongPub, wrongM1))
        assertNull(other.sessionKey)
    }
}
