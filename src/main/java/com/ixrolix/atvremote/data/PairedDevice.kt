package com.ixrolix.atvremote.data

import com.ixrolix.atvremote.companion.HapCredentials

/**
 * A paired TV together with its HAP [credentials]. [host]/[port] are the saved
 * companion endpoint of the TV.
 */
data class PairedDevice(
    val id: String,
    val name: String,
    val model: String,
    val host: String,
    val port: Int,
    val credentials: HapCredentials,
) {
    /** The [AppleTvDevice] shape used by higher layers, from the saved endpoint. */
    fun asDevice(): AppleTvDevice = AppleTvDevice(id, name, host, port, model)
}
