package com.ixrolix.atvremote.airplay

/**
 * One HTTP/RTSP reply. Header names are lowercased; [status] is 0 for an unparsable status line.
 */
class AirPlayResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
