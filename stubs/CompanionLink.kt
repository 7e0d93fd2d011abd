// Stand-in for an Apple TV (a device these machines lack): one connection of its companion link.
package com.ixrolix.atvremote.stubs

import com.ixrolix.atvremote.companion.BinaryPlist
import com.ixrolix.atvremote.companion.FrameType
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.MediaControlCommand
import com.ixrolix.atvremote.companion.MessageType
import com.ixrolix.atvremote.companion.Tlv8
import com.ixrolix.atvremote.crypto.Crypto
import com.ixrolix.atvremote.opack.Opack
import java.io.DataInputStream
import java.net.Socket
import kotlin.random.Random

/**
 * Frames of one companion connection: pairing in PS_/PV_ frames, then ChaCha20-Poly1305 E_OPACK
 * frames whose requests are answered from [tv]'s state and whose events change it.
 */
internal class CompanionLink(private val tv: AppleTvStandIn, private val socket: Socket) : Runnable {
    private val hap = HapServer(tv)
    private var inKey: ByteArray? = null
    private var outKey: ByteArray? = null
    private var inCounter = 0L
    private var outCounter = 0L

    /** True once pair-verify made this link a session that may get the TV's events. */
    @Volatile
    var verified = false
        private set

    override fun run() {
        try {
            val input = DataInputStream(socket.getInputStream())
            val header = ByteArray(4)
            while (true) {
                input.readFully(header)
                val length = ((header[1].toInt() and 0xFF) shl 16) or
                    ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
                val body = ByteArray(length).also { input.readFully(it) }
                val key = inKey
                val plain = if (key != null && body.isNotEmpty()) {
                    Crypto.chachaDecrypt(key, nonce(inCounter++), body, header)
                } else {
                    body
                }
                if (plain.isNotEmpty()) onFrame(FrameType.from(header[0].toInt() and 0xFF), plain)
            }
        } catch (_: Throwable) {
            // The peer left or broke the framing: this link ends.
        } finally {
            close()
        }
    }

    private fun onFrame(type: FrameType, body: ByteArray) {
        val message = Opack.unpack(body).first as? Map<*, *> ?: return
        when (type) {
            FrameType.PS_Start, FrameType.PS_Next -> {
                // This stub prints the PIN to standard output, whereas a real Apple TV shows it on
                // screen.
                if (type == FrameType.PS_Start) tv.showPin()
                val reply = hap.pairSetup(Tlv8.read(message["_pd"] as? ByteArray ?: ByteArray(0)))
                send(FrameType.PS_Next, Opack.pack(mapOf("_pd" to Tlv8.write(reply))))
            }
            FrameType.PV_Start, FrameType.PV_Next -> {
                val reply = hap.pairVerify(Tlv8.read(message["_pd"] as? ByteArray ?: ByteArray(0)))
                send(FrameType.PV_Next, Opack.pack(mapOf("_pd" to Tlv8.write(reply))))
                val secret = hap.verifiedSecret
                if (secret != null && !verified) {
                    // M4 went out in the clear; every later frame, both ways, is encrypted.
                    synchronized(this) {
                        inKey = Crypto.hkdfSha512("", "ClientEncrypt-main", secret)
                        outKey = Crypto.hkdfSha512("", "ServerEncrypt-main", secret)
                        inCounter = 0
                        outCounter = 0
                    }
                    verified = true
                }
            }
            FrameType.E_OPACK -> if (verified) onMessage(message)
            else -> {}
        }
    }

    private fun onMessage(message: Map<*, *>) {
        val identifier = message["_i"] as? String ?: return
        val content = message["_c"] as? Map<*, *> ?: emptyMap<Any, Any?>()
        when ((message["_t"] as? Number)?.toInt()) {
            MessageType.Event.value -> onEvent(identifier, content)
            MessageType.Request.value -> {
                val reply = onRequest(identifier, content)
                val response = if (reply != null) {
                    mapOf("_c" to reply, "_t" to MessageType.Response.value, "_x" to message["_x"])
                } else {
                    mapOf("_em" to "cannot answer $identifier", "_t" to MessageType.Response.value, "_x" to message["_x"])
                }
                send(FrameType.E_OPACK, Opack.pack(response))
            }
        }
    }

    /** The reply's `_c`, or null for a request this TV cannot answer (unknown, or missing its content). */
    private fun onRequest(identifier: String, c: Map<*, *>): Map<String, Any?>? = when (identifier) {
        "_systemInfo" -> {
            tv.clientName = c["name"] as? String
            // This stub answers with only the name, the model and _idsID, while a real Apple TV's
            // reply carries many more fields.
            mapOf("name" to tv.name, "model" to tv.model, "_idsID" to String(tv.identifier))
        }
        "_sessionStart" -> mapOf("_sid" to Random.nextLong(0L, 0x1_0000_0000L))
        "_touchStart", "TVRCSessionStart" -> emptyMap()
        "_tiStart" -> mapOf("_tiD" to tv.textSessionArchive(newSession = false))
        "_tiStop" -> {
            tv.textSession = null
            emptyMap()
        }
        "_mcc" -> mediaControl(c)
        "_launchApp" -> (c["_bundleID"] ?: c["_urlS"])?.let {
            tv.launched += it.toString()
            emptyMap()
        }
        "FetchLaunchableApplicationsEvent" -> tv.apps
        "FetchUserAccountsEvent" -> tv.users
        "SwitchUserAccountEvent" -> c["SwitchAccountID"]?.takeIf { it in tv.users }?.let {
            tv.currentUser = it.toString()
            emptyMap()
        }
        // 1 is asleep, 2 awake.
        "FetchAttentionState" -> mapOf("state" to if (tv.asleep) 1 else 2)
        "_hidC" -> {
            val command = HidCommand.entries.firstOrNull { it.value == (c["_hidC"] as? Number)?.toInt() }
            if (command == null) {
                null
            } else {
                val down = (c["_hBtS"] as? Number)?.toInt() == 1
                tv.buttons += AppleTvStandIn.Button(command, down)
                if (down && command == HidCommand.Sleep) tv.asleep = true
                if (down && command == HidCommand.Wake) tv.asleep = false
                emptyMap()
            }
        }
        else -> null
    }

    private fun mediaControl(c: Map<*, *>): Map<String, Any?>? {
        val command = MediaControlCommand.entries.firstOrNull { it.value == (c["_mcc"] as? Number)?.toInt() } ?: return null
        tv.mediaCommands += command
        return when (command) {
            MediaControlCommand.GetVolume -> mapOf("_vol" to tv.volume)
            MediaControlCommand.SetVolume -> {
                tv.volume = (c["_vol"] as? Number)?.toDouble() ?: return null
                emptyMap()
            }
            MediaControlCommand.SkipBy -> {
                tv.skips += (c["_skpS"] as? Number)?.toDouble() ?: return null
                emptyMap()
            }
            else -> emptyMap()
        }
    }

    private fun onEvent(identifier: String, c: Map<*, *>) {
        when (identifier) {
            "_hidT" -> tv.touches += AppleTvStandIn.Touch(
                (c["_cx"] as? Number)?.toInt() ?: return,
                (c["_cy"] as? Number)?.toInt() ?: return,
                (c["_tPh"] as? Number)?.toInt() ?: return,
            )
            "_tiC" -> (c["_tiD"] as? ByteArray)?.let { applyTextOperations(it) }
        }
    }

    /**
     * Applies an `RTITextOperations` archive to the text field when it targets the current text
     * session: `textToAssert` replaces the text, a keyboard output's `insertionText` is appended.
     */
    private fun applyTextOperations(archive: ByteArray) {
        val objects = (BinaryPlist.read(archive) as? Map<*, *>)?.get("\$objects") as? List<*> ?: return
        fun deref(v: Any?): Any? = (if (v is BinaryPlist.Uid) objects.getOrNull(v.value.toInt()) else v)
            .takeUnless { it == "\$null" }
        fun string(v: Any?): String? = when (val o = deref(v)) {
            is String -> o
            is Map<*, *> -> o["NS.string"] as? String
            else -> null
        }
        fun className(o: Any?) = (deref((o as? Map<*, *>)?.get("\$class")) as? Map<*, *>)?.get("\$classname")
        val op = objects.firstOrNull { className(it) == "RTITextOperations" } as? Map<*, *> ?: return
        val target = (deref(op["targetSessionUUID"]) as? Map<*, *>)?.get("NS.uuidbytes") as? ByteArray
        if (target == null || !target.contentEquals(tv.textSession?.let { AppleTvStandIn.uuidBytes(it) })) return
        string(op["textToAssert"])?.let { tv.text = it }
        string((deref(op["keyboardOutput"]) as? Map<*, *>)?.get("insertionText"))?.let { tv.text += it }
    }

    /** Sends an event (`_t` 1, no `_x`) to the client. */
    fun sendEvent(identifier: String, content: Map<String, Any?>) {
        runCatching {
            send(FrameType.E_OPACK, Opack.pack(mapOf("_i" to identifier, "_t" to MessageType.Event.value, "_c" to content)))
        }
    }

    @Synchronized
    private fun send(type: FrameType, payload: ByteArray) {
        val key = outKey
        val length = payload.size + if (key != null) 16 else 0
        val header = byteArrayOf(type.value.toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte())
        val body = if (key != null) Crypto.chachaEncrypt(key, nonce(outCounter++), payload, header) else payload
        socket.getOutputStream().apply { write(header + body); flush() }
    }

    /** The frame counter as 8 little-endian bytes, then 4 zero bytes. */
    private fun nonce(counter: Long) = ByteArray(12) { if (it < 8) (counter ushr (8 * it)).toByte() else 0 }

    fun close() {
        runCatching { socket.close() }
        tv.links -= this
    }
}
