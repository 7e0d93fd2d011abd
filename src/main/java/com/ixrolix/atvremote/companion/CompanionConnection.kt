/*
 * Maintains a TCP link that carries frames, each a 4-byte header (type byte plus 24-bit big-endian
 * length) followed by an Opack-packed body, which is encrypted once keys are installed. connect
 * opens the socket and starts two coroutines: a writer that drains an unbounded queue, and a
 * reader that decodes incoming frames and routes them. Each request registers a
 * CompletableDeferred in the shared pending map before it is queued. Pairing requests are keyed by
 * their expected response frame type, and all others by an integer "_x" id. The reader either
 * completes the matching waiter or hands event messages to the listener.
 */
package com.ixrolix.atvremote.companion

import com.ixrolix.atvremote.crypto.Crypto
import com.ixrolix.atvremote.opack.Opack
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class CompanionConnection(private val host: String, private val port: Int, private val scope: CoroutineScope) {
    /**
     * Callbacks run on the reader or writer coroutine on Dispatchers.IO, and each of those
     * coroutines may call onClosed on its own failure.
     */
    interface EventListener {
        fun onEvent(identifier: String, content: Map<*, *>)
        fun onClosed(error: Throwable?)
    }

    private var socket: Socket? = null
    private var output: OutputStream? = null
    /**
     * Per-direction frame counters that become nonces. Each advances only for encrypted, non-empty
     * frames.
     */
    private var outCounter = 0L
    internal var inCounter = 0L
    @Volatile
    private var outKey: ByteArray? = null
    @Volatile
    internal var inKey: ByteArray? = null
    private var readerJob: Job? = null
    private var writerJob: Job? = null
    private var outQueue: Channel<Pair<FrameType, ByteArray>>? = null
    /**
     * Transaction ids start at the low 16 bits of nanoTime and increase by one per request or
     * event that needs an id.
     */
    private val xid = AtomicInteger((System.nanoTime() and 0xFFFF).toInt())
    /**
     * Keys are either a FrameType (pairing responses) or an Int transaction id.
     */
    private val pending = ConcurrentHashMap<Any, CompletableDeferred<Map<Any, Any?>>>()
    var eventListener: EventListener? = null

    fun isConnected(): Boolean = socket?.isConnected == true && socket?.isClosed == false

    /**
     * socket and output are assigned before the writer starts, so sendFrame always finds output
     * set. Throws if the connect does not finish within timeoutMs.
     */
    suspend fun connect(timeoutMs: Int = 5000) = withContext(Dispatchers.IO) {
        val s = Socket()
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(host, port), timeoutMs)
        socket = s
        output = s.getOutputStream()
        startWriter()
        startReader(DataInputStream(s.getInputStream()))
    }

    /**
     * Both counters restart at zero, so the first encrypted frame in each direction uses nonce
     * counter 0.
     */
    fun enableEncryption(outputKey: ByteArray, inputKey: ByteArray) {
        outKey = outputKey
        inKey = inputKey
        outCounter = 0L
        inCounter = 0L
    }

    /**
     * After this, outQueue is null, so enqueueFrame returns false. Every waiting request fails
     * with IllegalStateException.
     */
    fun close() {
        writerJob?.cancel()
        outQueue?.close()
        outQueue = null
        readerJob?.cancel()
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        output = null
        pending.values.forEach { it.completeExceptionally(IllegalStateException("connection closed")) }
        pending.clear()
    }

    // Outgoing frames are serialized through a single writer coroutine.
    private fun startWriter() {
        // With unlimited capacity, trySend succeeds whenever the channel is still open.
        val queue = Channel<Pair<FrameType, ByteArray>>(Channel.UNLIMITED)
        outQueue = queue
        writerJob = scope.launch(Dispatchers.IO) {
            for ((type, payload) in queue) {
                try {
                    sendFrame(type, payload)
                } catch (error: Throwable) {
                    // A write failure ends the writer, and frames still in the queue are never
                    // sent.
                    eventListener?.onClosed(error)
                    return@launch
                }
            }
        }
    }

    private fun enqueueFrame(frameType: FrameType, data: ByteArray): Boolean {
        val queue = outQueue ?: return false
        return queue.trySend(frameType to data).isSuccess
    }

    private fun startReader(input: DataInputStream) {
        readerJob = scope.launch(Dispatchers.IO) {
            try {
                val header = ByteArray(HEADER_LENGTH)
                while (true) {
                    input.readFully(header)
                    val type = FrameType.from(header[0].toInt() and 0xFF)
                    // Big-endian 24-bit length, e.g. bytes 00 01 10 give 272.
                    val length = ((header[1].toInt() and 0xFF) shl 16) or
                        ((header[2].toInt() and 0xFF) shl 8) or
                        (header[3].toInt() and 0xFF)
                    val body = ByteArray(length)
                    if (length > 0) input.readFully(body)
                    val key = inKey
                    // Empty bodies skip decryption and leave inCounter unchanged, matching how
                    // sendFrame treats empty payloads.
                    val plain = if (key != null && body.isNotEmpty()) {
                        Crypto.chachaDecrypt(key, nextNonce(inCounter++), body, header)
                    } else {
                        body
                    }
                    dispatchFrame(type, plain)
                }
            } catch (error: Throwable) {
                // End of stream, a decode failure, or the socket being closed by close() all end
                // the reader here.
                eventListener?.onClosed(error)
            }
        }
    }

    private fun dispatchFrame(type: FrameType, payload: ByteArray) {
        if (payload.isEmpty()) return

        @Suppress("UNCHECKED_CAST")
        val message = Opack.unpack(payload).first as? Map<Any, Any?> ?: return
        when (type) {
            // Pairing responses are matched by frame type rather than by transaction id.
            FrameType.PS_Next, FrameType.PV_Next -> {
                pending.remove(type)?.complete(message)
            }
            else -> {
                val messageId = (message["_x"] as? Number)?.toInt()
                val messageType = (message["_t"] as? Number)?.toInt()
                // Replies take priority; only unmatched messages whose "_t" equals the Event value
                // reach the listener, and everything else is ignored.
                if (messageId != null && pending.containsKey(messageId)) {
                    pending.remove(messageId)?.complete(message)
                    return
                }
                if (messageType == MessageType.Event.value) {
                    val identifier = message["_i"] as? String ?: return
                    val content = message["_c"] as? Map<*, *> ?: emptyMap<Any, Any?>()
                    eventListener?.onEvent(identifier, content)
                }
            }
        }
    }

    suspend fun exchangeAuth(
        frameType: FrameType,
        data: Map<Any?, Any?>,
        timeoutMs: Long = 5000
    ): Map<Any, Any?> {
        // PS_Start expects a PS_Next reply and PV_Start a PV_Next reply; any other type waits for
        // a reply of its own type. Only one waiter per response type can exist, so a second call
        // replaces the first.
        val responseType = when (frameType) {
            FrameType.PS_Start -> FrameType.PS_Next
            FrameType.PV_Start -> FrameType.PV_Next
            else -> frameType
        }
        val deferred = CompletableDeferred<Map<Any, Any?>>()
        pending[responseType] = deferred
        // If the frame cannot be queued, the registration is undone so no stale waiter remains.
        if (!enqueueFrame(frameType, Opack.pack(data))) {
            pending.remove(responseType)
            throw IllegalStateException("not connected")
        }
        return withTimeout(timeoutMs) { deferred.await() }
    }

    suspend fun exchangeOpack(data: MutableMap<String, Any?>, timeoutMs: Long = 5000): Map<Any, Any?> {
        // The id is written into the caller's map, which is mutated.
        val messageId = xid.getAndIncrement()
        data["_x"] = messageId
        val deferred = CompletableDeferred<Map<Any, Any?>>()
        pending[messageId] = deferred
        if (!enqueueFrame(FrameType.E_OPACK, Opack.pack(data))) {
            pending.remove(messageId)
            throw IllegalStateException("not connected")
        }
        // A request that times out is dropped from pending too.
        return try { withTimeout(timeoutMs) { deferred.await() } } finally { pending.remove(messageId) }
    }

    /**
     * Fire-and-forget: a caller-supplied "_x" is kept, and a failed enqueue is ignored.
     */
    fun sendEvent(data: MutableMap<String, Any?>) {
        if (!data.containsKey("_x")) {
            data["_x"] = xid.getAndIncrement()
        }
        enqueueFrame(FrameType.E_OPACK, Opack.pack(data))
    }

    internal fun sendFrame(frameType: FrameType, data: ByteArray) {
        val out = output ?: throw IllegalStateException("not connected")
        // Encrypted frames grow by the 16-byte tag, e.g. a 10-byte payload gives length 26, sent
        // as 00 00 1A.
        val extendedLength = data.size + (if (outKey != null && data.isNotEmpty()) AUTH_TAG_LENGTH else 0)
        val header = byteArrayOf(
            frameType.value.toByte(),
            ((extendedLength ushr 16) and 0xFF).toByte(),
            ((extendedLength ushr 8) and 0xFF).toByte(),
            (extendedLength and 0xFF).toByte(),
        )
        val body = if (outKey != null && data.isNotEmpty()) {
            // The counter is used before it is incremented, so nonces go 0, 1, 2 and so on.
            Crypto.chachaEncrypt(outKey!!, nextNonce(outCounter++), data, header)
        } else {
            data
        }
        out.write(header + body)
        out.flush()
    }

    // 12-byte nonce holding the counter in little-endian order in its first 8 bytes.
    internal fun nextNonce(counter: Long): ByteArray {
        // For example, counter 258 gives bytes 02 01 followed by ten zeros; the last four bytes
        // are always zero.
        val n = ByteArray(12)
        var value = counter
        for (index in 0 until 8) {
            n[index] = (value and 0xFF).toByte()
            value = value ushr 8
        }
        return n
    }

    companion object {
        private const val HEADER_LENGTH = 4
        private const val AUTH_TAG_LENGTH = 16
    }
}
