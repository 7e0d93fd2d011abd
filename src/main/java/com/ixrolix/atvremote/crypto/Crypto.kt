/*
 * Stateless except for one shared SecureRandom. Key agreement gives a shared secret, hkdfSha512
 * turns secrets into 32-byte keys, the ChaCha20-Poly1305 pair seals and opens data with those
 * keys, and the Ed25519 functions sign and check messages with 32-byte seeds and public keys.
 */
package com.ixrolix.atvremote.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The primitives of HAP pairing and the encrypted links, on Bouncy Castle's lightweight API so
 * that they run the same on Android and on the JVM.
 */
object Crypto {
    /**
     * Shared by randomBytes and key generation.
     */
    private val random = SecureRandom()

    /** An X25519 key pair; [publicKey] is the 32 bytes sent to the peer. */
    class X25519KeyPair(internal val privateKey: X25519PrivateKeyParameters, val publicKey: ByteArray)

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun generateX25519(): X25519KeyPair {
        val privateKey = X25519PrivateKeyParameters(random)
        return X25519KeyPair(privateKey, privateKey.generatePublicKey().encoded)
    }

    /** The 32-byte shared secret. */
    fun x25519Agree(pair: X25519KeyPair, peerPublic: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(pair.privateKey)
        // 32 bytes for X25519.
        val shared = ByteArray(agreement.agreementSize)
        // Reads 32 bytes of peerPublic from offset 0.
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublic, 0), shared, 0)
        return shared
    }

    /** HKDF-SHA512 with ASCII salt and info, 32 bytes out. An empty salt acts as no salt. */
    fun hkdfSha512(salt: String, info: String, ikm: ByteArray): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA512Digest())
        // Salt and info are encoded as ASCII bytes; the output is always 32 bytes.
        hkdf.init(HKDFParameters(ikm, salt.toByteArray(Charsets.US_ASCII), info.toByteArray(Charsets.US_ASCII)))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, it.size) }
    }

    /** ChaCha20-Poly1305 (12-byte nonce); the 16-byte tag is appended to the ciphertext. */
    fun chachaEncrypt(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray?): ByteArray =
        chacha(true, key, nonce, plain, aad)

    /** Throws InvalidCipherTextException when the tag does not match. */
    fun chachaDecrypt(key: ByteArray, nonce: ByteArray, cipherWithTag: ByteArray, aad: ByteArray?): ByteArray =
        chacha(false, key, nonce, cipherWithTag, aad)

    private fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = ChaCha20Poly1305()
        // A 128-bit MAC gives the 16-byte tag; a null aad means no associated data.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // Encryption needs input plus 16 bytes (452 gives 468); decryption needs input minus 16.
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        // On encryption this appends the tag; on decryption it checks the tag and throws on a
        // mismatch.
        cipher.doFinal(out, n)
        return out
    }

    /** A 64-byte signature with the key whose 32-byte seed is [secretSeed]. */
    fun ed25519Sign(secretSeed: ByteArray, msg: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        // The seed is read as 32 bytes from offset 0.
        signer.init(true, Ed25519PrivateKeyParameters(secretSeed, 0))
        signer.update(msg, 0, msg.size)
        return signer.generateSignature()
    }

    fun ed25519Verify(public: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(public, 0))
        verifier.update(msg, 0, msg.size)
        // A wrong signature returns false.
        return verifier.verifySignature(sig)
    }

    /**
     * Same seed format as ed25519Sign, giving the 32-byte public key.
     */
    fun ed25519PublicFromPrivate(seed: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
}
