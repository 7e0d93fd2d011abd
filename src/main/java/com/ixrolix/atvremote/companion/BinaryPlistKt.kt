@file:JvmName("BinaryPlistKt")

package com.ixrolix.atvremote.companion

/** Convenience DSL for building binary-plist values. */
fun pdict(vararg entries: Pair<String, Plist>) = Plist.PDict(entries.toList())
/**
 * Items keep argument order.
 */
fun parray(vararg items: Plist) = Plist.PArray(items.toList())
fun pstr(s: String) = Plist.PString(s)
fun puid(v: Long) = Plist.PUid(v)
