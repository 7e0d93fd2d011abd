/*
 * step2 works out everything in one pass: A, the scrambler u, the shared value S and K = H(S). It
 * keeps A and M1 so that verifyServerProof can check M2. k and u hash padded values, while the
 * proofs hash values without leading zeros; both encodings must match the server's, or the keys
 * and proofs will not agree.
 */
package com.ixrolix.atvremote.crypto

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups
import org.bouncycastle.crypto.digests.SHA512Digest

/**
 * SRP-6a client of HAP pair-setup: the 3072-bit group of RFC 5054 (generator 5), SHA-512 and the
 * user name `Pair-Setup`. Call [step1], then [step2]; [sessionKey] is set by [step2].
 */
class HapSrp {
    private val n: BigInteger = SRP6StandardGroups.rfc5054_3072.n
    private val g: BigInteger = SRP6StandardGroups.rfc5054_3072.g
    /**
     * These are lateinit, so calling step2 before step1, or verifyServerProof before step2, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pin: String
    private lateinit var a: BigInteger
    private lateinit var clientPub: ByteArray
    private lateinit var clientProof: ByteArray

    /** K = H(S), 64 bytes. */
    lateinit var sessionKey: ByteArray
        private set

    /** Takes the PIN and picks the private value a. */
    fun step1(pin: String) {
        this.pin = pin
        // 256 random bits, made non-negative by the signum of 1.
        a = BigInteger(1, Crypto.randomBytes(32))
    }

    /** Returns (A, M1) for the server's public value B and salt. */
    fun step2(serverPub: ByteArray, salt: ByteArray): Pair<ByteArray, ByteArray> {
        val bigA = g.modPow(a, n)
        val bigB = BigInteger(1, serverPub)
        // x = H(salt | H("Pair-Setup:" + pin)).
        val x = BigInteger(1, hash(salt, hash("$USER:$pin".toByteArray(Charsets.UTF_8))))
        // k = H(N | pad(g)).
        val k = BigInteger(1, hash(bytes(n), pad(g)))
        val u = BigInteger(1, hash(pad(bigA), pad(bigB)))
        // S = (B − k·g^x)^(a + u·x) mod N; mod(n) makes the base non-negative before modPow.
        val s = (bigB - k * g.modPow(x, n)).mod(n).modPow(a + u * x, n)
        sessionKey = hash(bytes(s))
        val hN = hash(bytes(n))
        val hG = hash(bytes(g))
        // H(N) xor H(g), byte by byte, 64 bytes long.
        val hNxorG = ByteArray(hN.size) { (hN[it].toInt() xor hG[it].toInt()).toByte() }
        clientPub = bytes(bigA)
        // M1 = H(H(N) xor H(g) | H(user) | salt | A | B | K).
        clientProof = hash(hNxorG, hash(USER.toByteArray(Charsets.UTF_8)), salt, clientPub, bytes(bigB), sessionKey)
        return clientPub to clientProof
    }

    /** Checks the server's proof M2 = H(A | M1 | K). */
    fun verifyServerProof(m2: ByteArray): Boolean =
        MessageDigest.isEqual(m2, hash(clientPub, clientProof, sessionKey))

    /** Unsigned big-endian bytes without leading zeros. */
    private fun bytes(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        // toByteArray adds a zero sign byte when the top bit is set, and that byte is dropped
        // here; zero itself stays as a single 0 byte.
        return if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
    }

    /** Left-padded with zeros to the 384 bytes of N. */
    private fun pad(value: BigInteger): ByteArray {
        val raw = bytes(value)
        // Zeros go in front; g = 5 becomes 383 zero bytes followed by 05.
        return ByteArray(PAD_LENGTH - raw.size) + raw
    }

    private fun hash(vararg parts: ByteArray): ByteArray {
        val digest = SHA512Digest()
        parts.forEach { digest.update(it, 0, it.size) }
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    private companion object {
        const val USER = "Pair-Setup"
        const val PAD_LENGTH = 384
    }
}
