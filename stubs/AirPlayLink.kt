// Stand-in for an Apple TV (a device these machines lack): one connection to its AirPlay port.
package com.ixrolix.atvremote.stubs

import com.ixrolix.atvremote.airplay.AirPlayCrypto
import com.ixrolix.atvremote.companion.BinaryPlist
import com.ixrolix.atvremote.companion.Tlv8
import com.ixrolix.atvremote.crypto.Crypto
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.util.Locale
import kotlin.concurrent.thread

/**
 * HTTP (and RTSP) requests of one AirPlay connection: pairing, then the encrypted channel,
 * `/play` (the TV fetches the media itself), `/playback-info`, `/rate`, `/scrub` and `/stop`.
 */
internal class AirPlayLink(private val tv: AppleTvStandIn, private val socket: Socket) : Runnable {
    /** The app's own block framing, with the directions swapped: the TV reads what the client writes. */
    private val crypto = AirPlayCrypto()
    private val hap = HapServer(tv)
    private var encrypted = false
    private var received = ByteArray(0)

    private class Request(val method: String, val path: String, val protocol: String, val headers: Map<String, String>, val body: ByteArray)

    override fun run() {
        try {
            while (true) {
                val request = read() ?: break
                val (status, type, body) = answer(request)
                val head = buildString {
                    append("${request.protocol} $status ${if (status == 200) "OK" else "Not Found"}\r\n")
                    request.headers["cseq"]?.let { append("CSeq: $it\r\n") }
                    if (type != null) append("Content-Type: $type\r\n")
                    append("Content-Length: ${body.size}\r\n\r\n")
                }.toByteArray(Charsets.ISO_8859_1)
                socket.getOutputStream().apply { write(crypto.wrap(head + body)); flush() }
                // Pairing replies go out in the clear; the channel is encrypted from the next request.
                val secret = when (request.path) {
                    "/pair-verify" -> hap.verifiedSecret
                    "/pair-setup" -> hap.transientKey
                    else -> null
                }
                if (secret != null && !encrypted) {
                    crypto.enable(
                        Crypto.hkdfSha512("Control-Salt", "Control-Read-Encryption-Key", secret),
                        Crypto.hkdfSha512("Control-Salt", "Control-Write-Encryption-Key", secret),
                    )
                    encrypted = true
                }
            }
        } catch (_: Throwable) {
            // The peer left or broke the channel.
        } finally {
            runCatching { socket.close() }
            tv.airplaySockets -= socket
        }
    }

    /** Reads one request, or null at the end of the stream. */
    private fun read(): Request? {
        val input = socket.getInputStream()
        val chunk = ByteArray(8192)
        fun fill(): Boolean {
            val n = input.read(chunk)
            if (n < 0) return false
            received += crypto.unwrap(chunk.copyOf(n))
            return true
        }
        var end = headerEnd()
        while (end < 0) {
            if (!fill()) return null
            end = headerEnd()
        }
        val lines = String(received, 0, end, Charsets.ISO_8859_1).split("\r\n")
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        while (received.size < end + 4 + length) if (!fill()) return null
        val body = received.copyOfRange(end + 4, end + 4 + length)
        received = received.copyOfRange(end + 4 + length, received.size)
        val (method, path, protocol) = lines.first().split(" ").let { Triple(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "HTTP/1.1" }) }
        return Request(method, path, protocol, headers, body)
    }

    private fun headerEnd(): Int {
        for (i in 0..received.size - 4) {
            if (received[i] == CR && received[i + 1] == LF && received[i + 2] == CR && received[i + 3] == LF) return i
        }
        return -1
    }

    /** Status, content type and body for [request]. */
    private fun answer(request: Request): Triple<Int, String?, ByteArray> {
        val path = request.path.substringBefore('?')
        val query = request.path.substringAfter('?', "").split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        return when ("${request.method} $path") {
            "POST /pair-pin-start" -> {
                tv.showPin()
                ok()
            }
            "POST /pair-setup" -> ok(TLV, Tlv8.write(hap.pairSetup(Tlv8.read(request.body))))
            "POST /pair-verify" -> ok(TLV, Tlv8.write(hap.pairVerify(Tlv8.read(request.body))))
            "POST /play" -> {
                val plist = BinaryPlist.read(request.body) as? Map<*, *>
                val url = plist?.get("Content-Location") as? String ?: return NOT_FOUND
                play(url, (plist["Start-Position"] as? Number)?.toDouble() ?: 0.0)
                ok()
            }
            "GET /playback-info" -> ok("text/x-apple-plist+xml", playbackInfo().toByteArray())
            "POST /rate" -> {
                tv.seek(tv.position, query["value"]?.toDoubleOrNull() ?: return NOT_FOUND)
                ok()
            }
            "POST /scrub" -> {
                tv.seek(query["position"]?.toDoubleOrNull() ?: return NOT_FOUND)
                ok()
            }
            "POST /stop" -> {
                synchronized(tv) {
                    tv.stopped = true
                    tv.duration = null
                    tv.seek(0.0, 0.0)
                }
                ok()
            }
            else -> NOT_FOUND
        }
    }

    /**
     * Starts loading [url] as the TV does: it fetches the media itself in Range requests, counting
     * the bytes; once loaded it plays from [start] at rate 1.
     */
    private fun play(url: String, start: Double) {
        synchronized(tv) {
            tv.playUrl = url
            tv.stopped = false
            tv.duration = null
            tv.fetchedBytes = 0
            tv.fetchRanges.clear()
            tv.seek(start, 0.0)
        }
        // This stub loads the media in 256 KiB Range requests and derives the duration from the
        // byte count, whereas a real Apple TV takes the duration from the media itself.
        thread(isDaemon = true, name = "atv-airplay-fetch") {
            var offset = 0L
            while (tv.playUrl == url && !tv.stopped) {
                val range = "bytes=$offset-${offset + CHUNK - 1}"
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                connection.setRequestProperty("Range", range)
                tv.fetchRanges += range
                val bytes = runCatching { connection.inputStream.use { it.readBytes() } }.getOrNull()
                val partial = connection.responseCode == 206
                val total = connection.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
                connection.disconnect()
                if (bytes == null) break
                offset += bytes.size
                tv.fetchedBytes = offset
                // A server that ignores Range sends it all at once.
                if (!partial || bytes.size < CHUNK || (total != null && offset >= total)) break
            }
            synchronized(tv) {
                if (tv.playUrl == url && !tv.stopped && tv.fetchedBytes > 0) {
                    tv.duration = tv.fetchedBytes / BYTES_PER_SECOND
                    tv.seek(tv.position, 1.0)
                }
            }
        }
    }

    /** An XML plist of the playback; `duration` only once the media is loaded. */
    private fun playbackInfo(): String {
        // A real Apple TV's playback-info carries more keys, such as loadedTimeRanges and
        // seekableTimeRanges. This stub sends only duration, position, rate and readyToPlay.
        val entries = StringBuilder()
        fun real(key: String, value: Double) =
            entries.append("<key>$key</key><real>${String.format(Locale.ROOT, "%.3f", value)}</real>")
        val duration = tv.duration
        if (duration != null) {
            real("duration", duration)
            real("position", tv.position)
            real("rate", tv.rate)
        }
        entries.append("<key>readyToPlay</key><${duration != null}/>")
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\"><dict>$entries</dict></plist>\n"
    }

    private fun ok(type: String? = null, body: ByteArray = ByteArray(0)) = Triple(200, type, body)

    private companion object {
        const val CR: Byte = 13
        const val LF: Byte = 10
        const val TLV = "application/octet-stream"
        const val CHUNK = 256 * 1024
        /** The stand-in's playback speed of media bytes, from which a duration is derived. */
        const val BYTES_PER_SECOND = 1000.0
        val NOT_FOUND = Triple(404, null as String?, ByteArray(0))
    }
}
