/*
 * Runs HAP pair-setup and pair-verify over a CompanionConnection, sending each message as a TLV8
 * blob under the "_pd" key and decoding TLV8 replies the same way. Setup.begin must run before
 * Setup.finish, because finish reads the salt and server key that begin stores. finish returns
 * HapCredentials, which pairVerify then uses for an X25519 exchange, a check of the device's
 * Ed25519 signature and a signed reply. pairVerify ends by deriving two traffic keys and turning
 * on encryption on the connection. Each failed check throws PairingException.
 */
package com.ixrolix.atvremote.companion

import com.ixrolix.atvremote.crypto.Crypto
import com.ixrolix.atvremote.crypto.HapSrp
import java.util.UUID

/**
 * HAP pair-verify and pair-setup over a [CompanionConnection]. On success, pair-verify enables
 * encryption on the connection.
 */
object Pairing {

    /**
     * Right-aligns the ASCII label in 12 zero bytes to form the ChaCha nonce; "PV-Msg02" is 8
     * bytes, so it fills offsets 4..11 after four zero bytes.
     */
    private fun pairingNonce(label: String): ByteArray {
        val ascii = label.toByteArray(Charsets.US_ASCII)
        val nonce = ByteArray(12)
        ascii.copyInto(nonce, destinationOffset = 12 - ascii.size) // zero-pad at the front
        return nonce
    }

    /**
     * Any 0x07 entry counts as a device error, reported by its first byte, or -1 if that value is
     * empty.
     */
    private fun pairingData(resp: Map<Any, Any?>): Map<Int, ByteArray> {
        val pd = resp["_pd"] as? ByteArray ?: throw PairingException("no pairing data in response")
        val tlv = Tlv8.read(pd)
        tlv[0x07]?.let { err -> throw PairingException("device returned error code ${err.firstOrNull()?.toInt() ?: -1}") }
        return tlv
    }

    suspend fun pairVerify(conn: CompanionConnection, credentials: HapCredentials) {
        val verifyKp = Crypto.generateX25519()

        // ---- M1 ----
        val m1 = mapOf<Any?, Any?>(
            "_pd" to Tlv8.write(linkedMapOf(0x06 to byteArrayOf(0x01), 0x03 to verifyKp.publicKey)),
            "_auTy" to 4,
        )
        // M1 carries state 1 and a fresh ephemeral X25519 public key, so every verify uses new
        // session keys.
        val m2 = conn.exchangeAuth(FrameType.PV_Start, m1)
        val m2Data = pairingData(m2)
        val serverSessionPub = m2Data[0x03] ?: throw PairingException("missing session public key")
        val encrypted = m2Data[0x05] ?: throw PairingException("missing encrypted data")

        val shared = Crypto.x25519Agree(verifyKp, serverSessionPub)
        // This key decrypts only the M2 and M3 payloads; traffic keys come from the same shared
        // secret below.
        val sessionKey = Crypto.hkdfSha512("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", shared)
        val decrypted = Crypto.chachaDecrypt(sessionKey, pairingNonce("PV-Msg02"), encrypted, null)
        val decryptedTlv = Tlv8.read(decrypted)
        val identifier = decryptedTlv[0x01] ?: throw PairingException("missing identifier")
        val deviceSignature = decryptedTlv[0x0A] ?: throw PairingException("missing signature")

        // The identifier is checked before the signature, so a different paired device is rejected
        // with its own message.
        if (!identifier.contentEquals(credentials.atvId)) {
            throw PairingException("unknown device responded (identifier mismatch)")
        }
        // The device signs its session key, its identifier and our ephemeral key in that order,
        // checked against the long-term key saved at setup.
        val accessoryInfo = serverSessionPub + identifier + verifyKp.publicKey
        if (!Crypto.ed25519Verify(credentials.ltpk, accessoryInfo, deviceSignature)) {
            throw PairingException("device signature verification failed")
        }

        // ---- M3 ----
        val iosDeviceInfo = verifyKp.publicKey + credentials.clientId + serverSessionPub
        // Our signature mirrors the device's: our ephemeral key, our client id, then the device's
        // session key.
        val ourSignature = Crypto.ed25519Sign(credentials.ltsk, iosDeviceInfo)
        val subTlv = Tlv8.write(linkedMapOf(0x01 to credentials.clientId, 0x0A to ourSignature))
        val encryptedOut = Crypto.chachaEncrypt(sessionKey, pairingNonce("PV-Msg03"), subTlv, null)
        val m3 = mapOf<Any?, Any?>(
            "_pd" to Tlv8.write(linkedMapOf(0x06 to byteArrayOf(0x03), 0x05 to encryptedOut)),
        )
        // The M4 reply is only checked for an error entry; nothing else is read from it.
        pairingData(conn.exchangeAuth(FrameType.PV_Next, m3))

        // ---- Enable encryption ----
        val outputKey = Crypto.hkdfSha512("", "ClientEncrypt-main", shared)
        val inputKey = Crypto.hkdfSha512("", "ServerEncrypt-main", shared)
        conn.enableEncryption(outputKey, inputKey)
    }

    // ---------- new-device (pair-setup with PIN) ----------

    /**
     * Drives HAP pair-setup. [begin] runs M1-M2; then [finish] runs M3-M6 with the PIN,
     * returning credentials usable with [pairVerify].
     */
    class Setup(private val conn: CompanionConnection) {
        private val srp = HapSrp()
        /**
         * A new Ed25519 identity is made per Setup instance and returned in the credentials.
         */
        private val ltsk = Crypto.randomBytes(32)            // Ed25519 private seed
        private val ltpk = Crypto.ed25519PublicFromPrivate(ltsk)
        private val clientId = UUID.randomUUID().toString().toByteArray()
        /**
         * Set by begin; calling finish first throws UninitializedPropertyAccessException.
         */
        private lateinit var salt: ByteArray
        private lateinit var serverPub: ByteArray

        suspend fun begin() {
            val m1 = mapOf<Any?, Any?>(
                "_pd" to Tlv8.write(linkedMapOf(0x00 to byteArrayOf(0x00), 0x06 to byteArrayOf(0x01))),
                "_pwTy" to 1,
            )
            val m2 = pairingData(conn.exchangeAuth(FrameType.PS_Start, m1))
            salt = m2[0x02] ?: throw PairingException("missing salt")
            serverPub = m2[0x03] ?: throw PairingException("missing server public key")
        }

        suspend fun finish(pin: String, displayName: String): HapCredentials {
            srp.step1(pin)
            val (clientPub, proof) = srp.step2(serverPub, salt)

            val m3 = mapOf<Any?, Any?>(
                "_pd" to Tlv8.write(linkedMapOf(0x06 to byteArrayOf(0x03), 0x03 to clientPub, 0x04 to proof)),
                "_pwTy" to 1,
            )
            val m4 = pairingData(conn.exchangeAuth(FrameType.PS_Next, m3))
            val atvProof = m4[0x04] ?: throw PairingException("missing device proof")
            // A failed SRP server proof is reported as a wrong PIN.
            if (!srp.verifyServerProof(atvProof)) throw PairingException("incorrect PIN")

            // Both keys derive from the SRP session key: one is mixed into the signed data, the
            // other encrypts M5 and decrypts M6.
            val iosDeviceX = Crypto.hkdfSha512("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", srp.sessionKey)
            val sessionKey = Crypto.hkdfSha512("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", srp.sessionKey)
            val iosDeviceInfo = iosDeviceX + clientId + ltpk
            val deviceSig = Crypto.ed25519Sign(ltsk, iosDeviceInfo)
            val subTlv = Tlv8.write(linkedMapOf(0x01 to clientId, 0x03 to ltpk, 0x0A to deviceSig))
            val encrypted = Crypto.chachaEncrypt(sessionKey, pairingNonce("PS-Msg05"), subTlv, null)

            val m5 = mapOf<Any?, Any?>(
                "_pd" to Tlv8.write(linkedMapOf(0x06 to byteArrayOf(0x05), 0x05 to encrypted)),
                "_pwTy" to 1,
            )
            val m6 = pairingData(conn.exchangeAuth(FrameType.PS_Next, m5))
            val decrypted = Crypto.chachaDecrypt(sessionKey, pairingNonce("PS-Msg06"), m6[0x05] ?: throw PairingException("missing encrypted data in M6"), null)
            val sub = Tlv8.read(decrypted)
            val atvId = sub[0x01] ?: throw PairingException("missing accessory identifier")
            val atvLtpk = sub[0x03] ?: throw PairingException("missing accessory public key")
            // Pairs the device's identifier and key with our secret seed and client id for later
            // pairVerify calls.
            return HapCredentials(atvLtpk, ltsk, atvId, clientId)
        }
    }
}
