/*
 * write splits a long value into consecutive items of the same type, and read joins consecutive
 * items back together, so the two round-trip as long as each type appears only once in the map.
 */
package com.ixrolix.atvremote.companion

import java.io.ByteArrayOutputStream

/** TLV8 as used by HAP pairing: 1-byte type, 1-byte length, value. */
object Tlv8 {

    /** Items are written in map order. A value over 255 bytes is split into 255-byte items. */
    fun write(items: Map<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((type, value) in items) {
            // An empty value is still written, as a single item of length 0.
            var offset = 0
            do {
                // A 300-byte value becomes two items, of 255 and 45 bytes.
                val size = minOf(255, value.size - offset)
                out.write(type)
                out.write(size)
                out.write(value, offset, size)
                offset += size
            } while (offset < value.size)
        }
        return out.toByteArray()
    }

    /** Consecutive items of one type are joined into one value. */
    fun read(data: ByteArray): Map<Int, ByteArray> {
        val items = LinkedHashMap<Int, ByteArray>()
        // -1 matches no type, so the first item is never joined with anything.
        var lastType = -1
        var pos = 0
        // A lone trailing byte is ignored; a length that runs past the end makes copyOfRange
        // throw.
        while (pos + 2 <= data.size) {
            val type = data[pos].toInt() and 0xFF
            val size = data[pos + 1].toInt() and 0xFF
            val value = data.copyOfRange(pos + 2, pos + 2 + size)
            // A type that appears again after a different type replaces its earlier value, because
            // only adjacent items are joined.
            items[type] = if (type == lastType) items.getValue(type) + value else value
            lastType = type
            pos += 2 + size
        }
        return items
    }
}
