/*
 * Pairs an app's bundle identifier with the name to show for it.
 */
package com.ixrolix.atvremote.session

data class TvApp(val bundleId: String, val name: String)
