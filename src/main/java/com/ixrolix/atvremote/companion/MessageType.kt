/*
 * Defines three message kinds, numbered 1 to 3.
 */
package com.ixrolix.atvremote.companion

/** The `_t` field of an OPACK message. A response carries its request's `_x`. */
enum class MessageType(val value: Int) {
    Event(1),
    Request(2),
    Response(3),
}
