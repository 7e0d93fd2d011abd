/*
 * Each pack call carries one reference list through the whole recursive encode, and each unpack
 * gets a fresh Reader with its own list. The first byte of a value gives both its type and its
 * size class, which is either held in the tag or given by a little-endian count. Collections under
 * 15 entries hold their count in the tag, and larger ones end with 0x03. Both sides add a value to
 * the list only after its children, so their indices stay the same.
 */
package com.ixrolix.atvremote.opack

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * OPACK, the Companion link's binary encoding (little-endian throughout).
 *
 * Every value whose encoding is longer than one byte is kept in a list, in the order its encoding
 * ends. A later value with the same encoding is written as a one-byte reference (0xA0 + index,
 * up to index 32) instead. Packing and unpacking keep the list the same way.
 */
object Opack {

    /** Packs maps, lists, strings, integers, Float, Double, booleans, null, byte arrays and UUIDs. */
    fun pack(value: Any?): ByteArray = pack(value, ArrayList())

    /**
     * Children are packed first, inside encode, so they enter the list before their parent. For
     * example, a list of "abc" twice packs as D2 43 61 62 63 A0, and that whole list then takes
     * index 1.
     */
    private fun pack(value: Any?, refs: MutableList<ByteArray>): ByteArray {
        val bytes = encode(value, refs)
        // One-byte encodings, such as small integers, booleans, null and the empty string 0x40,
        // never enter the list.
        if (bytes.size > 1) {
            val index = refs.indexOfFirst { it.contentEquals(bytes) }
            // Indices 0 to 32 map to tags 0xA0 to 0xC0, the range the Reader accepts.
            if (index in 0..32) return byteArrayOf((0xA0 + index).toByte())
            refs.add(bytes)
        }
        return bytes
    }

    private fun encode(value: Any?, refs: MutableList<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        when (value) {
            null -> out.write(0x04)
            true -> out.write(0x01)
            false -> out.write(0x02)
            is UUID -> {
                // 16 bytes in total, with the most significant half first.
                out.write(0x05)
                writeBigEndian(out, value.mostSignificantBits)
                writeBigEndian(out, value.leastSignificantBits)
            }
            is Int, is Long, is Short, is Byte -> {
                // All four integer types widen to Long before the size class is chosen.
                val v = (value as Number).toLong()
                when {
                    // 5 becomes the single byte 0x0D; 300 (0x012C) becomes 31 2C 01.
                    v in 0L..39L -> out.write(0x08 + v.toInt())
                    v in 0L..0xFFL -> { out.write(0x30); writeLittleEndian(out, v, 1) }
                    v in 0L..0xFFFFL -> { out.write(0x31); writeLittleEndian(out, v, 2) }
                    v in 0L..0xFFFFFFFFL -> { out.write(0x32); writeLittleEndian(out, v, 4) }
                    // Negative values take 8 bytes, two's complement.
                    else -> { out.write(0x33); writeLittleEndian(out, v, 8) }
                }
            }
            is Float -> { out.write(0x35); writeLittleEndian(out, value.toRawBits().toLong(), 4) }
            is Double -> { out.write(0x36); writeLittleEndian(out, value.toRawBits(), 8) }
            is String -> {
                val utf8 = value.toByteArray(Charsets.UTF_8)
                val n = utf8.size.toLong()
                when {
                    // Lengths up to 32 fit in the tag (0x40 to 0x60); longer strings get a 1- to
                    // 4-byte count.
                    n <= 32 -> out.write(0x40 + utf8.size)
                    n <= 0xFF -> { out.write(0x61); writeLittleEndian(out, n, 1) }
                    n <= 0xFFFF -> { out.write(0x62); writeLittleEndian(out, n, 2) }
                    n <= 0xFFFFFF -> { out.write(0x63); writeLittleEndian(out, n, 3) }
                    else -> { out.write(0x64); writeLittleEndian(out, n, 4) }
                }
                out.write(utf8)
            }
            is ByteArray -> {
                val n = value.size.toLong()
                when {
                    // Byte arrays use the same scheme with tags 0x70 to 0x90.
                    n <= 32 -> out.write(0x70 + value.size)
                    n <= 0xFF -> { out.write(0x91); writeLittleEndian(out, n, 1) }
                    n <= 0xFFFF -> { out.write(0x92); writeLittleEndian(out, n, 2) }
                    else -> { out.write(0x93); writeLittleEndian(out, n, 4) }
                }
                out.write(value)
            }
            is List<*> -> {
                // 15 or more items are written open-ended and closed with 0x03.
                out.write(if (value.size < 15) 0xD0 + value.size else 0xDF)
                // Elements share the same list, so a repeated element becomes a reference.
                value.forEach { out.write(pack(it, refs)) }
                if (value.size >= 15) out.write(0x03)
            }
            is Map<*, *> -> {
                // Maps use the same threshold of 15 and the same 0x03 end marker.
                out.write(if (value.size < 15) 0xE0 + value.size else 0xEF)
                // The key is written before its value, and each goes through the reference check.
                value.forEach { (k, v) ->
                    out.write(pack(k, refs))
                    out.write(pack(v, refs))
                }
                if (value.size >= 15) out.write(0x03)
            }
            else -> throw IllegalArgumentException("cannot pack ${value::class.java.name}")
        }
        return out.toByteArray()
    }

    /**
     * Returns the first value in [bytes] and the number of bytes it used. Integers come back as
     * Long, float32 as Float, maps as LinkedHashMap.
     */
    fun unpack(bytes: ByteArray): Pair<Any?, Int> = Reader(bytes).let { it.read() to it.pos }

    private class Reader(val data: ByteArray) {
        /**
         * pos also tells unpack how many bytes the value used.
         */
        var pos = 0
        private val refs = ArrayList<Any?>()

        /** Reads one value; a reference is resolved and not kept again. */
        fun read(): Any? {
            // start is used to measure the encoded size, which decides whether the value is kept
            // for later references.
            val start = pos
            val tag = byte()
            if (tag in 0xA0..0xC0) {
                val index = tag - 0xA0
                require(index < refs.size) { "OPACK reference $index out of range" }
                return refs[index]
            }
            val value = decode(tag)
            // Stored after decoding, so a collection's children come before it, as in pack.
            if (pos - start > 1) refs.add(value)
            return value
        }

        /** True when the next byte is the 0x03 that ends an open-ended collection. */
        private fun atEnd(): Boolean = (data[pos].toInt() and 0xFF) == 0x03

        private fun decode(tag: Int): Any? = when (tag) {
            0x01 -> true
            0x02 -> false
            0x04 -> null
            // Arguments are evaluated left to right, so the most significant half is read first.
            0x05 -> UUID(bigEndian(), bigEndian())
            in 0x08..0x2F -> (tag - 0x08).toLong()
            0x30 -> littleEndian(1)
            0x31 -> littleEndian(2)
            0x32 -> littleEndian(4)
            0x33 -> littleEndian(8)
            0x35 -> Float.fromBits(littleEndian(4).toInt())
            0x36 -> Double.fromBits(littleEndian(8))
            in 0x40..0x60 -> string(tag - 0x40)
            0x61 -> string(littleEndian(1).toInt())
            0x62 -> string(littleEndian(2).toInt())
            0x63 -> string(littleEndian(3).toInt())
            0x64 -> string(littleEndian(4).toInt())
            in 0x70..0x90 -> bytes(tag - 0x70)
            0x91 -> bytes(littleEndian(1).toInt())
            0x92 -> bytes(littleEndian(2).toInt())
            0x93 -> bytes(littleEndian(4).toInt())
            // pack never writes this tag, but an eight-byte length is still read.
            0x94 -> bytes(littleEndian(8).toInt())
            in 0xD0..0xDE -> List(tag - 0xD0) { read() }
            // The final pos++ steps over the 0x03.
            0xDF -> buildList { while (!atEnd()) add(read()); pos++ }
            in 0xE0..0xEE -> LinkedHashMap<Any?, Any?>().apply { repeat(tag - 0xE0) { put(read(), read()) } }
            0xEF -> LinkedHashMap<Any?, Any?>().apply { while (!atEnd()) put(read(), read()); pos++ }
            else -> throw IllegalArgumentException("unknown OPACK tag 0x%02X".format(tag))
        }

        /**
         * Masking gives 0 to 255; reading past the end of data throws.
         */
        private fun byte(): Int = data[pos++].toInt() and 0xFF

        private fun littleEndian(size: Int): Long {
            var v = 0L
            // The lowest byte comes first.
            for (i in 0 until size) v = v or (byte().toLong() shl (8 * i))
            return v
        }

        private fun bigEndian(): Long {
            var v = 0L
            repeat(8) { v = (v shl 8) or byte().toLong() }
            return v
        }

        private fun string(size: Int): String = String(bytes(size), Charsets.UTF_8)

        /**
         * A size that runs past the end makes copyOfRange throw.
         */
        private fun bytes(size: Int): ByteArray = data.copyOfRange(pos, pos + size).also { pos += size }
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, size: Int) {
        // Writes the lowest byte first, masking each byte.
        for (i in 0 until size) out.write(((value ushr (8 * i)) and 0xFF).toInt())
    }

    private fun writeBigEndian(out: ByteArrayOutputStream, value: Long) {
        for (i in 7 downTo 0) out.write(((value ushr (8 * i)) and 0xFF).toInt())
    }
}
