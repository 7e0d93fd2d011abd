// Stand-in for an Apple TV (a device these machines lack): the TV's half of SRP-6a pair-setup.
package com.ixrolix.atvremote.stubs

import com.ixrolix.atvremote.crypto.Crypto
import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups

/**
 * SRP-6a server of HAP pair-setup (3072-bit group of RFC 5054, SHA-512, user `Pair-Setup`) for
 * [password]: picks a 16-byte salt, keeps v = g^x and offers B = (k·v + g^b) mod N.
 */
internal class SrpServer(password: String) {
    private val n: BigInteger = SRP6StandardGroups.rfc5054_3072.n
    private val g: BigInteger = SRP6StandardGroups.rfc5054_3072.g
    val salt: ByteArray = Crypto.randomBytes(16)
    private val b = BigInteger(1, Crypto.randomBytes(32))
    private val v = g.modPow(BigInteger(1, hash(salt, hash("$USER:$password".toByteArray()))), n)
    private val bigB = (BigInteger(1, hash(bytes(n), pad(g))) * v + g.modPow(b, n)).mod(n)
    val publicKey: ByteArray = bytes(bigB)

    /** K = H(S), set once the client's proof checked out. */
    var sessionKey: ByteArray? = null
        private set

    /** Checks the client's proof M1 for its public value A; returns M2 = H(A | M1 | K), or null. */
    fun verify(clientPub: ByteArray, m1: ByteArray): ByteArray? {
        val bigA = BigInteger(1, clientPub)
        if (bigA.mod(n) == BigInteger.ZERO) return null
        val u = BigInteger(1, hash(pad(bigA), pad(bigB)))
        val k = hash(bytes((bigA * v.modPow(u, n)).modPow(b, n)))
        val hN = hash(bytes(n))
        val hG = hash(bytes(g))
        val hNxorG = ByteArray(hN.size) { (hN[it].toInt() xor hG[it].toInt()).toByte() }
        val expected = hash(hNxorG, hash(USER.toByteArray()), salt, bytes(bigA), publicKey, k)
        if (!MessageDigest.isEqual(expected, m1)) return null
        sessionKey = k
        return hash(bytes(bigA), m1, k)
    }

    /** Unsigned big-endian bytes without leading zeros. */
    private fun bytes(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
    }

    private fun pad(value: BigInteger): ByteArray = bytes(value).let { ByteArray(384 - it.size) + it }

    private fun hash(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").apply { parts.forEach { update(it) } }.digest()

    private companion object {
        const val USER = "Pair-Setup"
    }
}
