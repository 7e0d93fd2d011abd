/*
 * Turns a tree of Plist values into binary property-list bytes, and parses such bytes back into
 * plain Kotlin values. Writing gives every object a number in an object table. It then writes each
 * object, an offset table and a 32-byte trailer, and objects point to one another by number at one
 * fixed byte width. Reading checks the trailer, loads the offset table and decodes from the top
 * object by following those numbers. Both directions use the same big-endian helpers and the same
 * marker byte, a type nibble plus a size or count nibble.
 */
package com.ixrolix.atvremote.companion

import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap

/** Minimal reader/writer for the Apple binary property-list (`bplist00`) format. */
object BinaryPlist {

    /**
     * The root is registered first, so it always gets index 0, which the trailer records as the
     * top object.
     */
    fun write(root: Plist): ByteArray {
        val objects = ArrayList<Plist>()
        // Keyed by identity: one instance placed twice in the tree is stored once and referenced
        // by both parents, while equal but separate instances get separate entries.
        val ids = IdentityHashMap<Plist, Int>()
        // Dict keys are plain strings in the model, so their PString wrappers are made once here
        // and reused by writeObject, because ids holds exactly these instances.
        val keyArrays = IdentityHashMap<Plist, List<Plist>>()

        fun register(node: Plist) {
            // The id is stored before recursing, so a node reached again is not traversed a second
            // time.
            if (ids.containsKey(node)) return
            ids[node] = objects.size
            objects.add(node)
            when (node) {
                is Plist.PArray -> node.items.forEach { register(it) }
                is Plist.PDict -> {
                    val keys = node.entries.map { Plist.PString(it.first) }
                    keyArrays[node] = keys
                    keys.forEach { register(it) }
                    // All of a dict's keys are registered before any of its values.
                    node.entries.forEach { register(it.second) }
                }
                else -> {}
            }
        }
        register(root)

        // Every reference uses one width, chosen from the object count; for example, 300 objects
        // need 2-byte references.
        val refSize = byteSize(objects.size.toLong())
        val out = ByteArrayOutputStream()
        out.write("bplist00".toByteArray(Charsets.US_ASCII))

        val offsets = IntArray(objects.size)
        for ((i, obj) in objects.withIndex()) {
            offsets[i] = out.size()
            writeObject(obj, out, ids, keyArrays, refSize)
        }
        val offsetTableOffset = out.size()
        // Every object offset is below the start of the offset table, so that start sets the width
        // of each table entry.
        val offSize = byteSize(offsetTableOffset.toLong())
        for (off in offsets) writeBigEndian(out, off.toLong(), offSize)

        // Trailer (32 bytes).
        out.write(ByteArray(5))
        out.write(0)                       // sort version
        out.write(offSize)                 // offset int size
        out.write(refSize)                 // object ref size
        // The last three trailer fields are 8 bytes each: object count, top object index and
        // offset-table start. With the five pad bytes and three single bytes, they make 32.
        writeBigEndian(out, objects.size.toLong(), 8)
        writeBigEndian(out, 0, 8)          // top object
        writeBigEndian(out, offsetTableOffset.toLong(), 8)
        return out.toByteArray()
    }

    private fun writeObject(
        obj: Plist,
        out: ByteArrayOutputStream,
        ids: IdentityHashMap<Plist, Int>,
        keyArrays: IdentityHashMap<Plist, List<Plist>>,
        refSize: Int,
    ) {
        when (obj) {
            // Null, false and true are the marker byte alone, with no payload.
            Plist.Null -> out.write(0x00)
            is Plist.PBool -> out.write(if (obj.value) 0x09 else 0x08)
            is Plist.PInt -> writeIntObject(out, obj.value)
            is Plist.PReal -> {
                out.write(0x23) // real, 8 bytes
                writeBigEndian(out, java.lang.Double.doubleToRawLongBits(obj.value), 8)
            }
            is Plist.PString -> {
                // Strings of only 7-bit characters take one byte per character. Any other string
                // is UTF-16BE, and its count is in UTF-16 units, which is what length returns.
                val latin = obj.value.all { it.code < 0x80 }
                if (latin) {
                    writeMarker(out, 0x50, obj.value.length)
                    out.write(obj.value.toByteArray(Charsets.US_ASCII))
                } else {
                    writeMarker(out, 0x60, obj.value.length)
                    out.write(obj.value.toByteArray(Charsets.UTF_16BE))
                }
            }
            is Plist.PData -> {
                writeMarker(out, 0x40, obj.value.size)
                out.write(obj.value)
            }
            is Plist.PUid -> {
                // For example, UID 300 needs 2 bytes, so it is written as 0x81 0x01 0x2C.
                val size = byteSize(obj.value)
                out.write(0x80 or (size - 1))
                writeBigEndian(out, obj.value, size)
            }
            is Plist.PArray -> {
                writeMarker(out, 0xA0, obj.items.size)
                // An array holds only refSize-wide indexes of its items; each item is written as
                // its own object.
                obj.items.forEach { writeBigEndian(out, ids[it]!!.toLong(), refSize) }
            }
            is Plist.PDict -> {
                writeMarker(out, 0xD0, obj.entries.size)
                // All key references come first, then the value references in the same order; read
                // splits the block at n references.
                val keys = keyArrays[obj]!!
                keys.forEach { writeBigEndian(out, ids[it]!!.toLong(), refSize) }
                obj.entries.forEach { writeBigEndian(out, ids[it.second]!!.toLong(), refSize) }
            }
        }
    }

    private fun writeMarker(out: ByteArrayOutputStream, base: Int, count: Int) {
        // Counts below 15 fit in the low nibble. The nibble 15 means an int object follows, so a
        // 20-character ASCII string starts 0x5F 0x10 0x14.
        if (count < 15) {
            out.write(base or count)
        } else {
            out.write(base or 0x0F)
            writeIntObject(out, count.toLong())
        }
    }

    /**
     * The low marker nibble is log2 of the byte count. For example, 300 becomes 0x11 0x01 0x2C.
     * A negative value always takes 8 bytes.
     */
    private fun writeIntObject(out: ByteArrayOutputStream, value: Long) {
        val size = when {
            value < 0 -> 8
            value <= 0xFF -> 1
            value <= 0xFFFF -> 2
            value <= 0xFFFFFFFFL -> 4
            else -> 8
        }
        // Widths 1, 2, 4 and 8 become the nibbles 0 to 3.
        out.write(0x10 or when (size) { 1 -> 0; 2 -> 1; 4 -> 2; else -> 3 })
        writeBigEndian(out, value, size)
    }

    private fun writeBigEndian(out: ByteArrayOutputStream, value: Long, size: Int) {
        // Writes the low size bytes, most significant first; higher bytes are dropped, so 0x012C
        // at size 2 gives 0x01 0x2C.
        for (i in size - 1 downTo 0) out.write(((value ushr (8 * i)) and 0xFF).toInt())
    }

    /**
     * Picks the smallest of 1, 2, 4 or 8 bytes that holds the value; 256 gives 2.
     */
    private fun byteSize(value: Long): Int = when {
        value <= 0xFF -> 1
        value <= 0xFFFF -> 2
        value <= 0xFFFFFFFFL -> 4
        else -> 8
    }

    // -------------------------------------------------------------------------

    /** A keyed-archive UID reference. */
    data class Uid(val value: Long)

    /**
     * Parse binary plist into plain Kotlin values (Map<String,Any?>, List<Any?>, String, Long,
     * Double, Boolean, ByteArray, Uid, null) without resolving keyed-archive UIDs.
     */
    fun read(data: ByteArray): Any? {
        /**
         * 40 bytes is the 8-byte header plus the 32-byte trailer.
         */
        require(data.size >= 40 && String(data, 0, 8, Charsets.US_ASCII) == "bplist00") {
            "not a bplist"
        }
        val trailer = data.size - 32
        val offSize = data[trailer + 6].toInt() and 0xFF
        val refSize = data[trailer + 7].toInt() and 0xFF
        require(offSize in 1..8 && refSize in 1..8) { "invalid bplist trailer" }
        val numObjectsValue = readBE(data, trailer + 8, 8)
        val topObjectValue = readBE(data, trailer + 16, 8)
        val offsetTableOffsetValue = readBE(data, trailer + 24, 8)
        /**
         * These checks keep the count, the top index and the whole offset table before the
         * trailer, so the toInt conversions below stay in range.
         */
        require(
            numObjectsValue in 1..trailer.toLong() &&
                topObjectValue in 0 until numObjectsValue &&
                offsetTableOffsetValue in 8..trailer.toLong() &&
                offsetTableOffsetValue + numObjectsValue * offSize <= trailer
        ) { "invalid bplist trailer" }
        val numObjects = numObjectsValue.toInt()
        val topObject = topObjectValue.toInt()
        val offsetTableOffset = offsetTableOffsetValue.toInt()

        val offsets = IntArray(numObjects) {
            val off = readBE(data, offsetTableOffset + it * offSize, offSize)
            // Each object must start after the header and before the trailer.
            require(off in 8 until trailer.toLong()) { "invalid bplist object offset" }
            off.toInt()
        }
        /**
         * Marks the objects on the current recursion path.
         */
        val active = BooleanArray(numObjects)

        fun parseObject(index: Int): Any? {
            require(index in 0 until numObjects) { "invalid bplist object reference" }
            // A reference back to an object that is still being decoded fails here instead of
            // recursing forever.
            require(!active[index]) { "cyclic bplist object reference" }
            active[index] = true
            try {
                var pos = offsets[index]
                val marker = data[pos].toInt() and 0xFF
                val type = marker and 0xF0
                val info = marker and 0x0F
                pos++

                fun count(): Int {
                    // Nibble 0x0F means the length follows as an int object whose low nibble is
                    // log2 of its width; 0x10 0x14 reads 20 and moves pos past both bytes.
                    if (info != 0x0F) return info
                    checkRange(data, pos.toLong(), 1)
                    val intMarker = data[pos].toInt() and 0xFF
                    val size = 1 shl (intMarker and 0x0F)
                    pos++
                    val c = readBE(data, pos, size)
                    require(c in 0..data.size.toLong()) { "invalid bplist length" }
                    pos += size
                    return c.toInt()
                }

                // Types not handled here decode to null.
                return when (type) {
                    0x00 -> when (info) {
                        0x08 -> false
                        0x09 -> true
                        else -> null
                    }
                    // info is log2 of the width, so 0x13 reads 8 bytes, and a value with the high
                    // bit set comes back negative.
                    0x10 -> readBE(data, pos, 1 shl info) // int
                    0x20 -> {
                        val size = 1 shl info
                        val raw = readBE(data, pos, size)
                        // 0x22 is a 4-byte float widened to Double; 0x23 is an 8-byte double.
                        if (size == 4) Float.fromBits(raw.toInt()).toDouble()
                        else Double.fromBits(raw)
                    }
                    0x40 -> {
                        val n = count()
                        checkRange(data, pos.toLong(), n.toLong())
                        data.copyOfRange(pos, pos + n)
                    }
                    0x50 -> {
                        val n = count()
                        checkRange(data, pos.toLong(), n.toLong())
                        String(data, pos, n, Charsets.US_ASCII)
                    }
                    0x60 -> {
                        val n = count()
                        checkRange(data, pos.toLong(), n * 2L)
                        String(data, pos, n * 2, Charsets.UTF_16BE)
                    }
                    // The low nibble holds the width minus one, as the writer emits it.
                    0x80 -> Uid(readBE(data, pos, info + 1))
                    0xA0 -> {
                        val n = count()
                        checkRange(data, pos.toLong(), n.toLong() * refSize)
                        List(n) {
                            val ref = readBE(data, pos + it * refSize, refSize).toInt()
                            // An object shared by several parents is decoded again at each
                            // reference, giving separate copies.
                            parseObject(ref)
                        }
                    }
                    0xD0 -> {
                        val n = count()
                        checkRange(data, pos.toLong(), 2L * n * refSize)
                        val keyRefs = pos
                        val valRefs = pos + n * refSize
                        buildMap {
                            for (i in 0 until n) {
                                val k = parseObject(readBE(data, keyRefs + i * refSize, refSize).toInt())
                                val v = parseObject(readBE(data, valRefs + i * refSize, refSize).toInt())
                                // Keys are converted with toString; a repeated key keeps the last
                                // value.
                                put(k.toString(), v)
                            }
                        }
                    }
                    else -> null
                }
            } finally {
                // Clearing in finally resets the flag on success and on a thrown failure, so only
                // ancestors count as cycles.
                active[index] = false
            }
        }
        /**
         * Decoding starts from the top object named in the trailer, not necessarily index 0.
         */
        return parseObject(topObject)
    }

    /**
     * Long arithmetic keeps offset + length from overflowing Int.
     */
    private fun checkRange(data: ByteArray, offset: Long, length: Long) {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) {
            "bplist data out of range"
        }
    }

    private fun readBE(data: ByteArray, offset: Int, size: Int): Long {
        checkRange(data, offset.toLong(), size.toLong())
        var v = 0L
        // Takes the most significant byte first; 8 bytes with the high bit set give a negative
        // Long.
        for (i in 0 until size) v = (v shl 8) or (data[offset + i].toLong() and 0xFF)
        return v
    }
}

/** Convenience DSL for building binary-plist values. */
fun pdict(vararg entries: Pair<String, Plist>) = Plist.PDict(entries.toList())
fun parray(vararg items: Plist) = Plist.PArray(items.toList())
fun pstr(s: String) = Plist.PString(s)
/**
 * The writer sizes a UID by its magnitude, as byteSize does.
 */
fun puid(v: Long) = Plist.PUid(v)
