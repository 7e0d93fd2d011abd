/*
 * An archive is a flat list of objects in index order, where dictionaries point to one another
 * through PUid indices. Inserting or moving an object therefore means renumbering every UID at or
 * after that index.
 */
package com.ixrolix.atvremote.companion

/**
 * Keyed archives (binary plists) for RTI text input: reads the session UUID from a `_tiStart`
 * reply and builds the `RTITextOperations` sent as `_tiD` in `_tiC` events.
 */
object RtiPayloads {

    /** The 16 `NS.uuidbytes` of the NSUUID in [tiD], or null when there is none. */
    fun readSessionUuid(tiD: ByteArray): ByteArray? {
        // Bytes that do not parse, or a top level that is not a map, give null instead of
        // throwing.
        val archive = runCatching { BinaryPlist.read(tiD) }.getOrNull() as? Map<*, *> ?: return null
        val objects = archive["\$objects"] as? List<*> ?: return null
        // Scans every object and takes the first NS.uuidbytes value that is exactly 16 bytes;
        // values of any other size are skipped.
        return objects.firstNotNullOfOrNull { obj ->
            ((obj as? Map<*, *>)?.get("NS.uuidbytes") as? ByteArray)?.takeIf { it.size == 16 }
        }
    }

    /** Sets the field to "" through `textToAssert`. */
    fun clearText(uuid: ByteArray): ByteArray = archive(
        pstr("\$null"),
        pdict("\$class" to puid(5), "targetSessionUUID" to puid(2), "textToAssert" to puid(4)),
        pdict("\$class" to puid(3), "NS.uuidbytes" to Plist.PData(uuid)),
        classObject("NSUUID"),
        pstr(""),
        classObject("RTITextOperations"),
    )

    /** Inserts [text] through a `TIKeyboardOutput` with `insertionText`. */
    fun inputText(uuid: ByteArray, text: String): ByteArray = archive(
        pstr("\$null"),
        pdict("\$class" to puid(7), "targetSessionUUID" to puid(2), "keyboardOutput" to puid(4)),
        pdict("\$class" to puid(3), "NS.uuidbytes" to Plist.PData(uuid)),
        classObject("NSUUID"),
        pdict("\$class" to puid(6), "insertionText" to puid(5)),
        pstr(text),
        classObject("TIKeyboardOutput"),
        classObject("RTITextOperations"),
    )

    /** Object 1 is the root; UIDs are indices into [objects]. */
    private fun archive(vararg objects: Plist): ByteArray = BinaryPlist.write(
        pdict(
            "\$archiver" to pstr("NSKeyedArchiver"),
            "\$version" to Plist.PInt(100000),
            "\$top" to pdict("root" to puid(1)),
            "\$objects" to parray(*objects),
        ),
    )

    /**
     * Objects point to these through $class UIDs; in inputText, index 1 points to 7
     * (RTITextOperations), 2 is the NSUUID dictionary whose class is 3, and 4 is the keyboard
     * output, whose class is 6 and whose text is 5.
     */
    private fun classObject(name: String) = pdict(
        "\$classname" to pstr(name),
        "\$classes" to parray(pstr(name), pstr("NSObject")),
    )
}
