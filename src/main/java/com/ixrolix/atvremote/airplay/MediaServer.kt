/*
 * Lets a content URI be fetched over the local network: start binds an ephemeral port and runs an
 * accept thread, which starts one thread per connection. handle reads the request head, answers
 * 405 for any method other than GET or HEAD, and otherwise sends the whole content or one byte
 * range, closing after one response. Type, name and length are looked up lazily, once each.
 * connections tracks live sockets so that stop can close them, which ends their threads.
 */
package com.ixrolix.atvremote.airplay

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * Serves one content [uri] over plain HTTP so the Apple TV can pull it: GET and HEAD on any path,
 * with byte ranges. Each connection answers one request on its own thread; [stop] closes them all.
 */
class MediaServer(private val app: Application, private val uri: Uri) {
    /**
     * Unbound until start; before that, urlFor would report port -1.
     */
    private val server = ServerSocket()
    /**
     * The accept thread adds and connection threads remove concurrently; stop iterates while
     * holding the set's own lock, as a synchronized set requires.
     */
    private val connections = Collections.synchronizedSet(HashSet<Socket>())

    /** The file's display name from the content resolver, else "Video". */
    val displayName: String by lazy { query(OpenableColumns.DISPLAY_NAME) ?: "Video" }

    private val contentType: String by lazy {
        app.contentResolver.getType(uri) ?: "application/octet-stream"
    }

    /** Content length in bytes, or -1 when neither the resolver nor the descriptor knows it. */
    private val length: Long by lazy {
        // Tries the resolver's SIZE column first, then the asset descriptor's length; any failure
        // yields -1.
        query(OpenableColumns.SIZE)?.toLongOrNull()
            ?: runCatching { app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
                .getOrNull() ?: -1L
    }

    /** Binds all interfaces on a port the OS picks and starts accepting. */
    fun start() {
        // Port 0 makes the OS choose a free port.
        server.bind(InetSocketAddress(0))
        Thread({
            while (!server.isClosed) {
                // Once stop closes the socket, accept throws and the loop ends.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                connections.add(s)
                // Daemon threads, so open connections never keep the process alive.
                Thread({
                    // Any failure (the TV hanging up mid-body, stop()) just ends this connection.
                    runCatching { s.use { handle(it) } }
                    connections.remove(s)
                }, "media-conn").apply { isDaemon = true }.start()
            }
        }, "media-server").apply { isDaemon = true }.start()
    }

    /** The media's URL on [localAddress] (an IPv6 address is bracketed, its scope dropped). */
    fun urlFor(localAddress: String): String {
        val host = if (':' in localAddress) "[${localAddress.substringBefore('%')}]" else localAddress
        // The path is fixed, and handle ignores the requested path anyway.
        return "http://$host:${server.localPort}/media"
    }

    /** Closes the listening socket and every open connection, which ends their threads. */
    fun stop() {
        runCatching { server.close() }
        synchronized(connections) {
            connections.forEach { runCatching { it.close() } }
            connections.clear()
        }
    }

    private fun handle(s: Socket) {
        // A peer that closes before the blank line gets no reply.
        val lines = readHead(BufferedInputStream(s.getInputStream())) ?: return
        val method = lines.first().substringBefore(' ')
        // Lines without a colon are skipped and names are lowercased; a repeated header keeps its
        // last value.
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val out = s.getOutputStream()
        if (method != "GET" && method != "HEAD") {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            return
        }
        val total = length
        // "bytes=a-b" or "bytes=a-"; other forms, or an unknown length, get the whole content.
        val range = headers["range"]?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }?.takeIf { total >= 0 }
        var start = 0L
        // Without a range the whole content is sent; with an unknown length end becomes -2 and no
        // Content-Length is written.
        var end = total - 1
        val head = StringBuilder()
        if (range != null) {
            start = range.groupValues[1].toLong()
            // With total 1000: "bytes=200-" gives 200..999, "bytes=900-2000" clips to 900..999,
            // and "bytes=1200-" has start above end and gets 416.
            end = range.groupValues[2].toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
            if (start > end) {
                out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
                return
            }
            head.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes $start-$end/$total\r\n")
        } else {
            head.append("HTTP/1.1 200 OK\r\n")
        }
        head.append("Content-Type: $contentType\r\n")
        // For 200..999 this is 800.
        if (total >= 0) head.append("Content-Length: ${end - start + 1}\r\n")
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n")
        // ISO-8859-1 maps each header character to exactly one byte.
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        // HEAD gets the same head with no body.
        if (method == "GET") {
            app.contentResolver.openInputStream(uri)?.use { inp ->
                skipFully(inp, start)
                // With an unknown length, copying continues until the stream ends.
                copy(inp, out, if (total >= 0) end - start + 1 else Long.MAX_VALUE)
            }
        }
        out.flush()
    }

    /** Request line and header lines up to the blank line, or null when the peer closes first. */
    private fun readHead(inp: InputStream): List<String>? {
        val buf = ByteArrayOutputStream()
        var last4 = 0
        // last4 holds the last four bytes read, packed into an int; the loop stops at CR LF CR LF.
        while (last4 != 0x0D0A0D0A) {
            val b = inp.read()
            if (b < 0) return null
            buf.write(b)
            last4 = (last4 shl 8) or b
        }
        // Trimming removes the final CRLF; the first element is the request line.
        return String(buf.toByteArray(), Charsets.ISO_8859_1).trimEnd().split("\r\n")
    }

    private fun skipFully(inp: InputStream, count: Long) {
        var left = count
        while (left > 0) {
            val n = inp.skip(left)
            // skip may return 0 before the end, so one byte is read to tell EOF apart and still
            // make progress.
            if (n > 0) left -= n else if (inp.read() < 0) return else left--
        }
    }

    private fun copy(inp: InputStream, out: OutputStream, count: Long) {
        val buf = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            // Each read asks for at most 64 KiB or what is left, whichever is smaller.
            val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) return
            out.write(buf, 0, n)
            left -= n
        }
    }

    /**
     * Returns the first row's column as a string, or null for no row, a null value or any
     * exception.
     */
    private fun query(column: String): String? = runCatching {
        app.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    }.getOrNull()
}
