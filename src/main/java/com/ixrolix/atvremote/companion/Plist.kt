/*
 * Models the value tree that keyed archives are built from, one subclass per property-list type; a
 * dictionary is an ordered pair list, so it can hold repeated keys.
 */
package com.ixrolix.atvremote.companion

/** A property-list value, as written by [BinaryPlist.write]. */
sealed class Plist {
    data object Null : Plist()
    data class PBool(val value: Boolean) : Plist()
    data class PInt(val value: Long) : Plist()
    data class PReal(val value: Double) : Plist()
    data class PString(val value: String) : Plist()
    /**
     * A plain class rather than a data class: equality compares identity, not bytes.
     */
    class PData(val value: ByteArray) : Plist()
    /** A keyed-archive UID reference. */
    data class PUid(val value: Long) : Plist()
    data class PArray(val items: List<Plist>) : Plist()
    /** Entries keep their order. */
    data class PDict(val entries: List<Pair<String, Plist>>) : Plist()
}
