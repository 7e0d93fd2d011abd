/*
 * Names four touch phases; no entry uses value 2.
 */
package com.ixrolix.atvremote.companion

/** Touch phase sent as `_tPh` in `_hidT` events. */
enum class TouchAction(val value: Int) {
    Press(1),
    Hold(3),
    Release(4),
    Click(5),
}
