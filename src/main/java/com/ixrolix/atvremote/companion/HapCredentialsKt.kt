@file:JvmName("HapCredentialsKt")

package com.ixrolix.atvremote.companion

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "Invalid hex string" }
    // Each byte takes two hex digits. Values above 0x7f wrap to negative Byte values.
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
