// Stand-in for an Apple TV (a device these machines lack), so the app's own code runs end to end.
package com.ixrolix.atvremote.stubs

import com.ixrolix.atvremote.airplay.AirPlayClient
import com.ixrolix.atvremote.companion.BinaryPlist
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.MediaControlCommand
import com.ixrolix.atvremote.companion.Plist
import com.ixrolix.atvremote.companion.parray
import com.ixrolix.atvremote.companion.pdict
import com.ixrolix.atvremote.companion.pstr
import com.ixrolix.atvremote.companion.puid
import com.ixrolix.atvremote.crypto.Crypto
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * An Apple TV on a loopback [address]: its companion link on an ephemeral port ([companionPort])
 * and AirPlay on port 7000, both pairing with [pin]. Several run side by side, each on its own
 * address. What the app sends lands in the plain state below, for tests to read; every reply is
 * computed from that state.
 */
class AppleTvStandIn(
    /** The PIN the TV shows: the `atv.pin` system property, else four random digits. */
    val pin: String = System.getProperty("atv.pin") ?: "%04d".format(Random.nextInt(10000)),
    val name: String = "Living Room",
    /** Where both its servers listen, e.g. 127.0.0.2 for a second TV beside the first. */
    val address: InetAddress = InetAddress.getLoopbackAddress(),
) : Closeable {
    /**
     * This value is fixed in the stub, whereas a real Apple TV reports its own hardware model.
     */
    val model = "AppleTV14,1"
    /**
     * The stub creates a new identifier and a new long-term key for each instance and keeps
     * pairings only in memory, so a client paired with one instance cannot verify against another.
     * A real Apple TV keeps its identity and pairings across restarts.
     */
    internal val identifier = UUID.randomUUID().toString().uppercase().toByteArray()
    internal val ltsk = Crypto.randomBytes(32)
    internal val ltpk = Crypto.ed25519PublicFromPrivate(ltsk)
    /** Paired clients: hex of their identifier to their Ed25519 public key. */
    internal val pairings = ConcurrentHashMap<String, ByteArray>()

    data class Button(val command: HidCommand, val down: Boolean)
    /** A `_hidT` frame: 0..1000 coordinates and its `_tPh` phase (TouchAction's value). */
    data class Touch(val x: Int, val y: Int, val phase: Int)

    val buttons = CopyOnWriteArrayList<Button>()
    val touches = CopyOnWriteArrayList<Touch>()
    val mediaCommands = CopyOnWriteArrayList<MediaControlCommand>()
    /** SkipBy amounts in seconds. */
    val skips = CopyOnWriteArrayList<Double>()
    val launched = CopyOnWriteArrayList<String>()
    val apps = linkedMapOf("com.apple.TVWatchList" to "TV", "com.apple.TVMusic" to "Music", "com.apple.TVSettings" to "Settings")
    val users = linkedMapOf("A1B2" to "Alex", "C3D4" to "Sam")
    @Volatile var currentUser = users.keys.first()
    @Volatile var volume = 0.5
    @Volatile var asleep = false
    /** The focused text field's contents. */
    @Volatile var text = ""
    /** The client's name from `_systemInfo`. */
    @Volatile var clientName: String? = null
    /** The running text-input session, started by `_tiStart` or [raiseTextStarted]. */
    @Volatile internal var textSession: UUID? = null

    // AirPlay playback, kept by AirPlayLink.
    /** Bytes fetched from the last `/play` URL, and each Range asked for. */
    @Volatile var fetchedBytes = 0L
    val fetchRanges = CopyOnWriteArrayList<String>()
    @Volatile var playUrl: String? = null
    /** Seconds: the fetched bytes played at 1000 a second; null until the media is loaded. */
    @Volatile var duration: Double? = null
    @Volatile var rate = 0.0
        internal set
    @Volatile var stopped = false
    private var positionBase = 0.0
    private var positionAt = System.nanoTime()

    /** Moves with the clock while [rate] is above 0, up to [duration]. */
    val position: Double
        @Synchronized get() {
            val moved = positionBase + rate * (System.nanoTime() - positionAt) / 1e9
            return duration?.let { moved.coerceAtMost(it) } ?: moved
        }

    @Synchronized
    internal fun seek(seconds: Double, newRate: Double = rate) {
        positionBase = seconds
        positionAt = System.nanoTime()
        rate = newRate
    }

    internal val links = CopyOnWriteArrayList<CompanionLink>()
    internal val airplaySockets = CopyOnWriteArrayList<Socket>()
    private val companionServer = ServerSocket(0, 50, address)
    private val airplayServer = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(address, AirPlayClient.DEFAULT_PORT))
    }
    val companionPort: Int get() = companionServer.localPort
    val airplayPort: Int get() = airplayServer.localPort

    init {
        thread(isDaemon = true, name = "atv-companion") {
            while (true) {
                val socket = runCatching { companionServer.accept() }.getOrNull() ?: break
                val link = CompanionLink(this, socket).also { links += it }
                thread(isDaemon = true, name = "atv-companion-link") { link.run() }
            }
        }
        thread(isDaemon = true, name = "atv-airplay") {
            while (true) {
                val socket = runCatching { airplayServer.accept() }.getOrNull() ?: break
                airplaySockets += socket
                thread(isDaemon = true, name = "atv-airplay-link") { AirPlayLink(this, socket).run() }
            }
        }
    }

    /** What the TV puts on screen when pairing starts. */
    internal fun showPin() = println("Apple TV stand-in \"$name\" shows PIN $pin")

    /** A text field gains focus: a new text session, announced as `_tiStarted` with its archive. */
    fun raiseTextStarted() {
        val archive = textSessionArchive(newSession = true)
        links.filter { it.verified }.forEach { it.sendEvent("_tiStarted", mapOf("_tiD" to archive)) }
    }

    /** The text field loses focus: the session ends, announced as `_tiStopped` without `_tiD`. */
    fun raiseTextStopped() {
        textSession = null
        links.filter { it.verified }.forEach { it.sendEvent("_tiStopped", emptyMap()) }
    }

    /** Drops every companion connection, as a TV leaving the network would; new ones are accepted. */
    fun dropLink() = links.forEach { it.close() }

    /**
     * A keyed archive holding the text session's NSUUID; starts a session when none runs or
     * [newSession] asks for one.
     */
    @Synchronized
    internal fun textSessionArchive(newSession: Boolean): ByteArray {
        val session = textSession.takeUnless { newSession } ?: UUID.randomUUID().also { textSession = it }
        return BinaryPlist.write(
            pdict(
                "\$archiver" to pstr("NSKeyedArchiver"),
                "\$version" to Plist.PInt(100000),
                "\$top" to pdict("sessionUUID" to puid(1)),
                "\$objects" to parray(
                    pstr("\$null"),
                    pdict("\$class" to puid(2), "NS.uuidbytes" to Plist.PData(uuidBytes(session))),
                    pdict("\$classname" to pstr("NSUUID"), "\$classes" to parray(pstr("NSUUID"), pstr("NSObject"))),
                ),
            ),
        )
    }

    override fun close() {
        runCatching { companionServer.close() }
        runCatching { airplayServer.close() }
        dropLink()
        airplaySockets.forEach { runCatching { it.close() } }
    }

    internal companion object {
        fun uuidBytes(uuid: UUID): ByteArray =
            ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }
}
