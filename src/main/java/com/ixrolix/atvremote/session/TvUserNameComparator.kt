/*
 * Orders TvUser values by name, ignoring case by comparing lowercased names.
 */
package com.ixrolix.atvremote.session

class TvUserNameComparator : Comparator<TvUser> {
    override fun compare(a: TvUser, b: TvUser): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
