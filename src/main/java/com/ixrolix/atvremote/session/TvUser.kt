package com.ixrolix.atvremote.session

/** An Apple TV user account: its account id and display name. */
data class TvUser(val id: String, val name: String)
