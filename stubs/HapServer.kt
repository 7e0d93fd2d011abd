// Stand-in for an Apple TV (a device these machines lack): the TV's side of HAP pairing.
package com.ixrolix.atvremote.stubs

import com.ixrolix.atvremote.companion.Tlv8
import com.ixrolix.atvremote.companion.toHex
import com.ixrolix.atvremote.crypto.Crypto

/**
 * Pair-setup (M1–M6) and pair-verify (M1–M4) as the TV answers them, one instance per
 * connection; both take and give the TLV8 items. Pairings are kept on [tv].
 */
internal class HapServer(private val tv: AppleTvStandIn) {
    private var srp: SrpServer? = null
    private var transient = false
    private var verifyPair: Crypto.X25519KeyPair? = null
    private var clientVerifyPub = ByteArray(0)
    private var verifyShared = ByteArray(0)

    /** SRP K after a transient pair-setup's M4 (AirPlay keys its channel with it). */
    var transientKey: ByteArray? = null
        private set

    /** The X25519 shared secret once pair-verify's M3 checked out. */
    var verifiedSecret: ByteArray? = null
        private set

    fun pairSetup(tlv: Map<Int, ByteArray>): Map<Int, ByteArray> = when (state(tlv)) {
        1 -> {
            // Flag 0x10 asks for transient pairing, whose password is fixed.
            transient = ((tlv[FLAGS]?.firstOrNull()?.toInt() ?: 0) and 0x10) != 0
            val s = SrpServer(if (transient) TRANSIENT_PIN else tv.pin)
            srp = s
            linkedMapOf(STATE to byteArrayOf(2), SALT to s.salt, PUBLIC_KEY to s.publicKey)
        }
        3 -> {
            val s = srp
            val m2 = s?.verify(tlv[PUBLIC_KEY] ?: ByteArray(0), tlv[PROOF] ?: ByteArray(0))
            if (s == null || m2 == null) {
                error(4)
            } else {
                if (transient) transientKey = s.sessionKey
                linkedMapOf(STATE to byteArrayOf(4), PROOF to m2)
            }
        }
        5 -> setupM6(tlv)
        else -> error(state(tlv) + 1)
    }

    /** Checks the client's signed identity (M5) and keeps its key; answers with the TV's own (M6). */
    private fun setupM6(tlv: Map<Int, ByteArray>): Map<Int, ByteArray> {
        val k = srp?.sessionKey ?: return error(6)
        val key = Crypto.hkdfSha512("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", k)
        val sub = runCatching {
            Tlv8.read(Crypto.chachaDecrypt(key, nonce("PS-Msg05"), tlv[ENCRYPTED] ?: ByteArray(0), null))
        }.getOrNull() ?: return error(6)
        val id = sub[IDENTIFIER] ?: return error(6)
        val ltpk = sub[PUBLIC_KEY] ?: return error(6)
        val signed = Crypto.hkdfSha512("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", k) + id + ltpk
        if (!Crypto.ed25519Verify(ltpk, signed, sub[SIGNATURE] ?: ByteArray(0))) return error(6)
        tv.pairings[id.toHex()] = ltpk
        val ours = Crypto.hkdfSha512("Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info", k) +
            tv.identifier + tv.ltpk
        val reply = Tlv8.write(
            linkedMapOf(IDENTIFIER to tv.identifier, PUBLIC_KEY to tv.ltpk, SIGNATURE to Crypto.ed25519Sign(tv.ltsk, ours)),
        )
        return linkedMapOf(STATE to byteArrayOf(6), ENCRYPTED to Crypto.chachaEncrypt(key, nonce("PS-Msg06"), reply, null))
    }

    fun pairVerify(tlv: Map<Int, ByteArray>): Map<Int, ByteArray> = when (state(tlv)) {
        1 -> {
            val pair = Crypto.generateX25519()
            clientVerifyPub = tlv[PUBLIC_KEY] ?: ByteArray(0)
            verifyShared = Crypto.x25519Agree(pair, clientVerifyPub)
            verifyPair = pair
            val signature = Crypto.ed25519Sign(tv.ltsk, pair.publicKey + tv.identifier + clientVerifyPub)
            val sub = Tlv8.write(linkedMapOf(IDENTIFIER to tv.identifier, SIGNATURE to signature))
            val encrypted = Crypto.chachaEncrypt(verifyKey(), nonce("PV-Msg02"), sub, null)
            linkedMapOf(STATE to byteArrayOf(2), PUBLIC_KEY to pair.publicKey, ENCRYPTED to encrypted)
        }
        3 -> {
            val pair = verifyPair
            val sub = if (pair == null) null else runCatching {
                Tlv8.read(Crypto.chachaDecrypt(verifyKey(), nonce("PV-Msg03"), tlv[ENCRYPTED] ?: ByteArray(0), null))
            }.getOrNull()
            val id = sub?.get(IDENTIFIER)
            // Only a client that this TV paired with, signing with that pairing's key, gets in.
            val ltpk = id?.let { tv.pairings[it.toHex()] }
            val signed = clientVerifyPub + (id ?: ByteArray(0)) + (pair?.publicKey ?: ByteArray(0))
            if (ltpk == null || !Crypto.ed25519Verify(ltpk, signed, sub[SIGNATURE] ?: ByteArray(0))) {
                error(4)
            } else {
                verifiedSecret = verifyShared
                linkedMapOf(STATE to byteArrayOf(4))
            }
        }
        else -> error(state(tlv) + 1)
    }

    private fun verifyKey() = Crypto.hkdfSha512("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", verifyShared)

    private fun state(tlv: Map<Int, ByteArray>) = tlv[STATE]?.firstOrNull()?.toInt() ?: 0

    /** A reply in [state] carrying the authentication error (2). */
    private fun error(state: Int): Map<Int, ByteArray> =
        linkedMapOf(STATE to byteArrayOf(state.toByte()), ERROR to byteArrayOf(2))

    /** Four zero bytes, then the 8-byte ASCII label. */
    private fun nonce(label: String) = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)

    private companion object {
        const val IDENTIFIER = 1
        const val SALT = 2
        const val PUBLIC_KEY = 3
        const val PROOF = 4
        const val ENCRYPTED = 5
        const val STATE = 6
        const val ERROR = 7
        const val SIGNATURE = 10
        const val FLAGS = 19
        const val TRANSIENT_PIN = "3939"
    }
}
