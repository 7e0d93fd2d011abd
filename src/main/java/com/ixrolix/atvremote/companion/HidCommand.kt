/*
 * Gives each remote button a fixed code, 1 to 19 with no gaps, equal to its ordinal plus one in
 * listed order.
 */
package com.ixrolix.atvremote.companion

/** HID button codes sent as `_hidC`; `_hBtS` 1 presses and 2 releases. */
enum class HidCommand(val value: Int) {
    Up(1),
    Down(2),
    Left(3),
    Right(4),
    Menu(5),
    Select(6),
    Home(7),
    VolumeUp(8),
    VolumeDown(9),
    Siri(10),
    Screensaver(11),
    Sleep(12),
    Wake(13),
    PlayPause(14),
    ChannelIncrement(15),
    ChannelDecrement(16),
    Guide(17),
    PageUp(18),
    PageDown(19),
}
