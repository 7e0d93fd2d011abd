package com.ixrolix.atvremote.companion

import java.util.UUID
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * High-level Apple TV control over the Companion protocol: pairing, session
 * startup, the HID keypad, trackpad touch (`_hidT`), text input
 * (`_tiStart`/`_tiC`), media commands and app launching.
 */
class CompanionClient(
    private val host: String,
    private val port: Int,
    private val scope: CoroutineScope,
) {
    /** Connection events surfaced from the Apple TV. */
    interface Listener {
        fun onEvent(identifier: String, content: Map<*, *>) {}
        fun onDisconnected(error: Throwable?) {}
    }

    private var connection: CompanionConnection? = null
    private var pairingConn: CompanionConnection? = null
    private var pairingSetup: Pairing.Setup? = null
    private var sessionId: Long = 0

    /** Base for the `_hidT` monotonic `_ns` timestamps (nanoseconds). */
    private var baseTimestampNanos: Long = System.nanoTime()
    private var lastTouchNanos: Long = 0

    /** Optional listener for connection events. */
    var listener: Listener? = null

    /** Starts pairing: connects and asks the Apple TV to display a PIN. */
    suspend fun beginPairing() {
        val conn = CompanionConnection(host, port, scope)
        conn.connect()
        val setup = Pairing.Setup(conn)
        try { setup.begin() } catch (e: Throwable) { conn.close(); throw e }
        // Stored only after begin() returns, so a failure leaves no pairing state behind.
        pairingConn = conn
        pairingSetup = setup
    }

    /** Completes pairing with the on-screen PIN and returns the credentials. */
    suspend fun finishPairing(pin: String, displayName: String = "Android Remote"): HapCredentials {
        val setup = pairingSetup ?: error("call beginPairing first")
        // The pairing connection and state are dropped whether or not finish succeeds, so a retry
        // after a wrong PIN needs beginPairing() again.
        try {
            return setup.finish(pin, displayName)
        } finally {
            pairingConn?.close()
            pairingConn = null
            pairingSetup = null
        }
    }

    /** Aborts an in-flight pairing. */
    fun cancelPairing() {
        pairingConn?.close()
        pairingConn = null
        pairingSetup = null
    }

    /** Opens an authenticated session with previously stored credentials. */
    suspend fun connect(credentials: HapCredentials) {
        val conn = CompanionConnection(host, port, scope)
        conn.eventListener = object : CompanionConnection.EventListener {
            override fun onEvent(identifier: String, content: Map<*, *>) {
                // The listener property is read on every event, so a listener assigned after
                // connect() still receives them.
                listener?.onEvent(identifier, content)
            }
            override fun onClosed(error: Throwable?) {
                listener?.onDisconnected(error)
            }
        }
        conn.connect()
        // A connection that fails pair-verify is closed quietly: its attempt reports the failure.
        try { Pairing.pairVerify(conn, credentials) } catch (e: Throwable) { conn.eventListener = null; conn.close(); throw e }
        // Assigned only after pair-verify succeeds, because openSession() sends through this
        // field. If verification throws, the previous value is kept. A previous session is closed
        // quietly, so its listener reports no disconnect for this one.
        connection?.apply { eventListener = null }?.close()
        connection = conn
        // The clock restarts per session, so `_ns` starts near zero and the strictly-increasing
        // check is not held back by an earlier session.
        baseTimestampNanos = System.nanoTime()
        lastTouchNanos = 0
        openSession(credentials)
    }

    fun disconnect() {
        connection?.close()
        connection = null
    }

    fun isConnected(): Boolean = connection?.isConnected() == true

    private suspend fun openSession(credentials: HapCredentials) {
        // Each startup step is isolated so that one failing request neither skips the later ones
        // nor makes connect() throw.
        runCatching { sendSystemInfo(credentials) }
        runCatching { startRemoteSession() }
        runCatching {
            send(
                "_touchStart",
                mapOf("_height" to 1000.0, "_tFl" to 0, "_width" to 1000.0),
            )
        }
        runCatching { startTvRcSession() }
        runCatching { send("_tiStart", emptyMap()) }
        runCatching { subscribeEvent("_iMC") }
    }

    private suspend fun sendSystemInfo(credentials: HapCredentials) {
        // nameUUIDFromBytes is deterministic, so the same clientId always yields the same
        // `_pubID`.
        val deviceId = UUID.nameUUIDFromBytes(credentials.clientId).toString().uppercase()
        send(
            "_systemInfo",
            mapOf(
                "_bf" to 0,
                "_cf" to 0x200,
                "_clFl" to 0x80,
                "_i" to "androidremote",
                "_idsID" to String(credentials.clientId, Charsets.UTF_8),
                "_pubID" to deviceId,
                "_sf" to 0x100,
                "_sv" to "170.18",
                "model" to "AndroidRemote1,1",
                "name" to "Android Remote",
            ),
        )
    }

    private suspend fun startRemoteSession() {
        // Drawn from 0 until 2^32, so it always fits the lower 32 bits and the OR below cannot
        // clobber the remote half. If the reply has no `_sid`, the remote half is 0.
        val localSid = Random.nextLong(0L, 0x1_0000_0000L)
        val response = send(
            "_sessionStart",
            mapOf("_srvT" to "com.apple.tvremoteservices", "_sid" to localSid),
        )
        val content = response["_c"] as? Map<*, *>
        val remoteSid = (content?.get("_sid") as? Number)?.toLong() ?: 0L
        // Session id = remote (upper 32 bits) + local (lower 32 bits).
        sessionId = (remoteSid shl 32) or localSid
    }

    private suspend fun startTvRcSession() {
        send(
            "TVRCSessionStart",
            mapOf("ProtocolVersionKey" to "1.2"),
        )
    }

    // -- Keypad commands ---------------------------------------------------

    suspend fun button(command: HidCommand) {
        hid(command, down = true)
        delay(20)
        hid(command, down = false)
    }

    /** Long-press support: press without releasing (e.g. fast-forward / rewind). */
    suspend fun buttonDown(command: HidCommand) = hid(command, down = true)

    suspend fun buttonUp(command: HidCommand) = hid(command, down = false)

    private suspend fun hid(command: HidCommand, down: Boolean) {
        send(
            "_hidC",
            mapOf(
                "_hBtS" to if (down) 1 else 2,
                "_hidC" to command.value,
            ),
        )
    }

    /** Presses the Siri button to start listening; [siriStop] releases it. */
    suspend fun siriStart() = hid(HidCommand.Siri, down = true)

    suspend fun siriStop() = hid(HidCommand.Siri, down = false)

    // -- Trackpad ----------------------------------------------------------

    /**
     * Sends a single normalized touch frame. [x]/[y] are TV-style 0..1000 and
     * are clamped to that range; the `_ns` timestamp is kept strictly
     * increasing.
     */
    fun trackpadTouch(x: Int, y: Int, action: TouchAction, eventTimeNanos: Long = System.nanoTime()) {
        // Without a session the frame is dropped silently. send() throws in that case instead.
        val conn = connection ?: return
        val cx = x.coerceIn(0, 1000)
        val cy = y.coerceIn(0, 1000)
        // Offsets are measured from baseTimestampNanos and forced above the last one sent. For
        // example, with lastTouchNanos 600 and a computed offset of 500 (or a negative one from a
        // caller-supplied time before the base), 601 is sent.
        val ns = (eventTimeNanos - baseTimestampNanos).let { if (it <= lastTouchNanos) lastTouchNanos + 1 else it }
        lastTouchNanos = ns
        conn.sendEvent(
            mutableMapOf(
                "_i" to "_hidT",
                "_t" to MessageType.Event.value,
                "_c" to mapOf(
                    "_ns" to ns,
                    "_tFg" to 1,
                    "_cx" to cx,
                    "_tPh" to action.value,
                    "_cy" to cy,
                ),
            ),
        )
    }

    /**
     * Linear-interpolated swipe from (startX, startY) to (endX, endY) in
     * TV-normalized 0..1000 over [durationMs]. Emits Press, `steps - 1`
     * Hold frames (~60 fps), and a final Release.
     */
    suspend fun trackpadSwipe(startX: Int, startY: Int, endX: Int, endY: Int, durationMs: Int) {
        // For example, 250 ms / 16 gives 15 steps: Press, 14 Hold frames and Release. Anything
        // under 16 ms gives 1 step, which is Press then Release with no Hold and no delay.
        val steps = (durationMs / TOUCH_DELAY_MS).coerceAtLeast(1)
        trackpadTouch(startX, startY, TouchAction.Press)
        for (i in 1 until steps) {
            // t stays strictly between 0 and 1, so the exact end point is only sent by the Release
            // frame.
            val t = i.toFloat() / steps
            trackpadTouch(
                (startX + (endX - startX) * t).toInt(),
                (startY + (endY - startY) * t).toInt(),
                TouchAction.Hold,
            )
            delay(TOUCH_DELAY_MS.toLong())
        }
        trackpadTouch(endX, endY, TouchAction.Release)
    }

    /**
     * Short tap at (cx, cy): presses and releases Select, then sends a Click
     * touch frame without awaiting a response.
     */
    suspend fun trackpadClick(cx: Int = 500, cy: Int = 500) {
        send(
            "_hidC",
            mapOf(
                "_hBtS" to 1,
                "_hidC" to HidCommand.Select.value,
            ),
        )
        delay(20)
        send(
            "_hidC",
            mapOf(
                "_hBtS" to 2,
                "_hidC" to HidCommand.Select.value,
            ),
        )
        trackpadTouch(cx, cy, TouchAction.Click)
    }

    // -- Volume ------------------------------------------------------------

    suspend fun volumeUp() = button(HidCommand.VolumeUp)

    suspend fun volumeDown() = button(HidCommand.VolumeDown)

    // -- Media -------------------------------------------------------------

    suspend fun playPause() = button(HidCommand.PlayPause)

    /** Sets remote volume (clamped to 0..1) by sending a media-control frame. */
    suspend fun setVolume(level: Float) {
        // Out-of-range levels are clamped, so for example 1.4 is sent as 1.0 and -0.2 as 0.0.
        mediaControl(MediaControlCommand.SetVolume, mapOf("_vol" to level.coerceIn(0f, 1f)))
    }

    /** Skips forward/backward by [seconds] (negative rewinds). */
    suspend fun skipBy(seconds: Double) {
        mediaControl(MediaControlCommand.SkipBy, mapOf("_skpS" to seconds))
    }

    suspend fun getVolume(): Float? {
        val result = mediaControl(MediaControlCommand.GetVolume)
        val content = result["_c"] as? Map<*, *>
        return (content?.get("_vol") as? Number)?.toFloat()
    }

    suspend fun fetchApps(): Map<String, String> {
        val response = send("FetchLaunchableApplicationsEvent", emptyMap())
        val content = response["_c"] as? Map<*, *>
        // Null keys or values are skipped and the rest are stringified. A reply without a `_c` map
        // yields an empty map.
        return content?.entries
            ?.filter { it.key != null && it.value != null }
            ?.associate { it.key.toString() to it.value.toString() }
            .orEmpty()
    }

    /** Returns the user accounts reported by the Apple TV. */
    suspend fun fetchUsers(): Map<String, String> {
        val response = send("FetchUserAccountsEvent", emptyMap())
        val content = response["_c"] as? Map<*, *>
        return content?.entries
            ?.filter { it.key != null && it.value != null }
            ?.associate { it.key.toString() to it.value.toString() }
            .orEmpty()
    }

    /** Switches the active tvOS user profile to the account with [accountId]. */
    suspend fun switchUser(accountId: String) {
        send("SwitchUserAccountEvent", mapOf("SwitchAccountID" to accountId))
    }

    /** Fetches the TV's attention state. */
    suspend fun attentionState(): Int? {
        val response = send("FetchAttentionState", emptyMap())
        val content = response["_c"] as? Map<*, *>
        return (content?.get("state") as? Number)?.toInt()
    }

    suspend fun mediaControl(command: MediaControlCommand, args: Map<String, Any?> = emptyMap()): Map<Any, Any?> {
        // args are added after `_mcc`, so an args entry keyed `_mcc` would replace the command
        // value.
        val content = buildMap<String, Any?> {
            put("_mcc", command.value)
            putAll(args)
        }
        return send("_mcc", content)
    }

    suspend fun launchApp(bundleId: String) {
        // Full URLs use `_urlS`; bundle IDs use `_bundleID`.
        val key = if ("://" in bundleId) "_urlS" else "_bundleID"
        send("_launchApp", mapOf(key to bundleId))
    }

    suspend fun powerOn() = button(HidCommand.Wake)

    suspend fun powerOff() = button(HidCommand.Sleep)

    // -- RTI text input -----------------------------------------------------

    /**
     * Replaces the TV's text field with [text]: starts a session, clears any
     * existing content, and inserts the new string.
     */
    suspend fun sendText(text: String) {
        // Returns without error when not connected, or when the start reply lacks a `_c` map, a
        // `_tiD` byte array or a readable session UUID.
        val conn = connection ?: return
        // Stop any prior text session first; failures are ignored.
        runCatching { send("_tiStop", emptyMap()) }
        val start = send("_tiStart", emptyMap())
        val content = start["_c"] as? Map<*, *> ?: return
        val sessionData = content["_tiD"] as? ByteArray ?: return
        val uuid = RtiPayloads.readSessionUuid(sessionData) ?: return
        sendTextOperation(conn, RtiPayloads.clearText(uuid))
        // Empty text only clears the field.
        if (text.isNotEmpty()) sendTextOperation(conn, RtiPayloads.inputText(uuid, text))
    }

    /**
     * Like [sendText] but inserts [text] without stopping the previous
     * session or clearing the field first.
     */
    suspend fun insertText(text: String) {
        val conn = connection ?: return
        val start = send("_tiStart", emptyMap())
        val content = start["_c"] as? Map<*, *> ?: return
        val sessionData = content["_tiD"] as? ByteArray ?: return
        val uuid = RtiPayloads.readSessionUuid(sessionData) ?: return
        sendTextOperation(conn, RtiPayloads.inputText(uuid, text))
    }

    /** Sends one RTI text operation as an event; no response is awaited for `_tiC`. */
    private fun sendTextOperation(conn: CompanionConnection, operation: ByteArray) {
        conn.sendEvent(
            mutableMapOf(
                "_i" to "_tiC",
                "_t" to MessageType.Event.value,
                "_c" to mapOf("_tiV" to 1, "_tiD" to operation),
            ),
        )
    }

    private suspend fun send(identifier: String, content: Map<String, Any?>): Map<Any, Any?> {
        // Request-style calls throw IllegalStateException when there is no session, unlike the
        // event senders, which do nothing.
        val conn = connection ?: error("not connected")
        return conn.exchangeOpack(
            mutableMapOf(
                "_i" to identifier,
                "_t" to MessageType.Request.value,
                "_c" to content,
            ),
        )
    }

    /** Fire-and-forget registration for an Apple TV event stream (no response expected). */
    private fun subscribeEvent(eventName: String) {
        // With no connection the registration is silently skipped.
        connection?.sendEvent(
            mutableMapOf(
                "_i" to "_interest",
                "_t" to MessageType.Event.value,
                "_c" to mapOf("_regEvents" to listOf(eventName)),
            ),
        )
    }

    companion object {
        const val DEFAULT_PORT = 49152
        private const val TOUCH_DELAY_MS = 16 // ~60 fps for swipes
    }
}
