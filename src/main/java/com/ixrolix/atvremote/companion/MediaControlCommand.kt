/*
 * Numbers the commands 1 to 13 with no gaps; fast-forward and rewind each have a begin and an end.
 */
package com.ixrolix.atvremote.companion

/** Media-control command sent as `_mcc`. A GetVolume reply holds `_c: {_vol: 0.0..1.0}`. */
enum class MediaControlCommand(val value: Int) {
    Play(1),
    Pause(2),
    NextTrack(3),
    PreviousTrack(4),
    GetVolume(5),
    SetVolume(6),
    SkipBy(7),
    FastForwardBegin(8),
    FastForwardEnd(9),
    RewindBegin(10),
    RewindEnd(11),
    GetCaptionSettings(12),
    SetCaptionSettings(13),
}
