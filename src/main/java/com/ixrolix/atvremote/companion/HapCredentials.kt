/*
 * Holds four byte arrays of pairing key material and identifiers, and converts them to and from
 * one colon-separated lowercase hex string. Equality compares array contents, and the hash comes
 * from that same string, so equal objects hash alike.
 */
package com.ixrolix.atvremote.companion

/**
 * Long-lived pairing credentials for the Companion (HAP) link.
 *
 * Serialized as four hex fields joined by ':' —
 * `hex(ltpk) : hex(ltsk) : hex(atvId) : hex(clientId)`.
 */
data class HapCredentials(
    val ltpk: ByteArray,
    val ltsk: ByteArray,
    val atvId: ByteArray,
    val clientId: ByteArray,
) {
    fun serialize(): String =
        listOf(ltpk, ltsk, atvId, clientId).joinToString(":") { it.toHex() }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HapCredentials) return false
        return ltpk.contentEquals(other.ltpk) &&
            ltsk.contentEquals(other.ltsk) &&
            atvId.contentEquals(other.atvId) &&
            clientId.contentEquals(other.clientId)
    }

    override fun hashCode(): Int = serialize().hashCode()

    companion object {
        fun parse(value: String): HapCredentials {
            val parts = value.split(":")
            // The string needs exactly four fields, and each must be even-length hex, or
            // hexToBytes throws.
            require(parts.size == 4) { "Invalid credentials string" }
            return HapCredentials(
                parts[0].hexToBytes(),
                parts[1].hexToBytes(),
                parts[2].hexToBytes(),
                parts[3].hexToBytes(),
            )
        }
    }
}

/**
 * Gives two lowercase hex digits per byte.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "Invalid hex string" }
    // For example, "0aff" becomes 0x0A, 0xFF; a pair that is not hex makes toInt throw.
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
