/*
 * Maps a frame header's first byte to a name; values 2, 12 to 15, 19 to 31 and anything above 34
 * have no entry.
 */
package com.ixrolix.atvremote.companion

/** Companion frame type, the first byte of every frame header. */
enum class FrameType(val value: Int) {
    /**
     * from returns this both for a real 0 and for any unlisted value, so the two cannot be told
     * apart.
     */
    Unknown(0),
    NoOp(1),
    PS_Start(3),
    PS_Next(4),
    PV_Start(5),
    PV_Next(6),
    U_OPACK(7),
    E_OPACK(8),
    P_OPACK(9),
    PA_Req(10),
    PA_Rsp(11),
    SessionStartRequest(16),
    SessionStartResponse(17),
    SessionData(18),
    FamilyIdentityRequest(32),
    FamilyIdentityResponse(33),
    FamilyIdentityUpdate(34);

    companion object {
        /** Any value not listed gives [Unknown]. */
        fun from(value: Int): FrameType = entries.firstOrNull { it.value == value } ?: Unknown
    }
}
