package com.ixrolix.atvremote.data

/** A single Apple TV resolved on the local network (raw mDNS data). */
data class AppleTvDevice(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val model: String = "Apple TV",
)
