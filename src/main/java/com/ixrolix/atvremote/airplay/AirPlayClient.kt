/*
 * Drives one TCP connection to an AirPlay receiver. Callers open the socket, then pair in one of
 * three ways: transient SRP with a fixed PIN, two-step PIN pairing, or pair-verify with stored
 * credentials. Each ends by giving HKDF-derived control keys to AirPlayCrypto, whose wrap and
 * unwrap sit on every request and reply. All HTTP and RTSP messages share one socket, one CSeq
 * counter and one blocking readResponse loop, so a call must finish before the next one starts.
 * Playback either posts a binary-plist /play directly or first runs RTSP SETUP and RECORD against
 * a local UDP timing echo server.
 */
package com.ixrolix.atvremote.airplay

import com.ixrolix.atvremote.companion.BinaryPlist
import com.ixrolix.atvremote.companion.HapCredentials
import com.ixrolix.atvremote.companion.Plist.PBool
import com.ixrolix.atvremote.companion.Plist.PInt
import com.ixrolix.atvremote.companion.Plist.PReal
import com.ixrolix.atvremote.companion.Tlv8
import com.ixrolix.atvremote.companion.pdict
import com.ixrolix.atvremote.companion.pstr
import com.ixrolix.atvremote.crypto.Crypto
import com.ixrolix.atvremote.crypto.HapSrp
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AirPlay control channel: HAP pairing, the encrypted session, and playback
 * via `/play` and RTSP SETUP/RECORD ([playVideo]).
 */
class AirPlayClient(
    private val host: String,
    private val port: Int = DEFAULT_PORT,
) {
    companion object {
        const val DEFAULT_PORT = 7000
        /** kTLVType_Flags value requesting transient pairing. */
        private const val TRANSIENT_FLAG: Byte = 0x10
        /** Fixed SRP password used for transient pairing. */
        private const val TRANSIENT_PIN = "3939"
        // System.getenv already returns null when the variable is unset.
        val DEBUG: Boolean = System.getenv("AIRPLAY_DEBUG") != null

        /**
         * Used only for the transient /pair-pin-start request; it matches octetHeaders except that
         * it has no Content-Type.
         */
        private val AIRPLAY_HEADERS = linkedMapOf(
            "User-Agent" to "AirPlay/320.20",
            "Connection" to "keep-alive",
            "X-Apple-HKP" to "4",
        )
    }

    /**
     * Shared by request, rtsp and readResponse, so enable switches every later write and read onto
     * the derived keys at once.
     */
    private val crypto = AirPlayCrypto()
    /**
     * Created once per client, so repeated playUrl calls reuse the same value for the plist uuid,
     * the plist session key and the X-Apple-Session-ID header.
     */
    private val sessionId: String = UUID.randomUUID().toString().uppercase()

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * One counter for both HTTP and RTSP messages, starting at 0 and incremented after each use,
     * so the numbering runs across both protocols.
     */
    private var cseq = 0

    /**
     * If pairing throws, the socket stays assigned, so close is still needed to release it.
     */
    suspend fun connect() {
        connectRaw()
        pairTransient()
    }

    /** Socket only, no pairing. */
    suspend fun connectRaw() {
        // A blocking connect with a 5000 ms timeout runs on the IO dispatcher; tcpNoDelay sends
        // small request frames without Nagle buffering.
        withContext(Dispatchers.IO) {
            val s = Socket()
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, port), 5000)
            socket = s
            input = s.getInputStream()
            output = s.getOutputStream()
        }
    }

    /** Transient pairing with the fixed PIN. */
    suspend fun pairTransient() = transientPair()

    /** True when transient pairing fails, i.e. the device needs PIN pairing. */
    suspend fun needsPin(): Boolean = runCatching { transientPair() }.isFailure

    /**
     * A new long-term signing key pair per client instance; it outlives the object only through
     * the HapCredentials returned by finishPinPairing.
     */
    private val ltsk = Crypto.randomBytes(32)
    private val ltpk = Crypto.ed25519PublicFromPrivate(ltsk)
    /**
     * The pairing identifier is the UTF-8 bytes of a random UUID string; it is sent inside M5 and
     * returned in the credentials for pair-verify.
     */
    private val clientId = UUID.randomUUID().toString().toByteArray()
    /**
     * These three fields carry the SRP state from startPinPairing to finishPinPairing, which must
     * run on the same instance.
     */
    private var setupSrp: HapSrp? = null
    private var setupSalt: ByteArray? = null
    private var setupServerPub: ByteArray? = null

    /** Starts HAP PIN pairing (M1/M2); complete it with [finishPinPairing]. */
    suspend fun startPinPairing() {
        setupSrp = HapSrp()
        postTlv("/pair-pin-start", ByteArray(0))
        // Same method and state items as the transient M1 but without the flags item, so the
        // device runs full PIN-based pair-setup.
        val m1 = Tlv8.write(mapOf(0 to byteArrayOf(0), 6 to byteArrayOf(1)))
        val m2 = postTlv("/pair-setup", m1)
        // TLV type 2 is the salt and type 3 the device's SRP public key; both are kept for the M3
        // proof.
        setupSalt = m2[2] ?: throw AirPlayException("missing salt in pair-setup M2")
        setupServerPub = m2[3] ?: throw AirPlayException("missing server public key in M2")
    }

    /**
     * Finishes PIN pairing (HAP /pair-setup M3–M6), returning the LTPK/LTSK to
     * persist for future reconnects.
     */
    suspend fun finishPinPairing(pin: String, displayName: String = "Android Remote"): HapCredentials {
        val srp = setupSrp ?: throw AirPlayException("call startPinPairing first")
        val salt = setupSalt!!
        val serverPub = setupServerPub!!

        // The PIN must go into step1 before step2 combines it with the stored salt and server key
        // to produce the client public key and proof.
        srp.step1(pin)
        val (clientPub, proof) = srp.step2(serverPub, salt)
        val m3 = Tlv8.write(mapOf(6 to byteArrayOf(3), 3 to clientPub, 4 to proof))
        val m4 = postTlv("/pair-setup", m3)
        val atvProof = m4[4] ?: throw AirPlayException("missing device proof (M4)")
        // A wrong PIN surfaces here, because the device's proof only matches when both sides
        // derived the same SRP session key.
        if (!srp.verifyServerProof(atvProof)) throw AirPlayException("incorrect PIN")

        // M5: client signature (iOS labels) + our identity, encrypted with the
        // session encryption key.
        val iosDeviceX = Crypto.hkdfSha512(
            "Pair-Setup-Controller-Sign-Salt",
            "Pair-Setup-Controller-Sign-Info", srp.sessionKey,
        )
        // Two HKDF derivations from the one SRP session key with different labels: one feeds the
        // M5 signature and this one encrypts the M5/M6 payloads.
        val sessionEncKey = Crypto.hkdfSha512(
            "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", srp.sessionKey,
        )
        // The signed message is the derived value, then clientId, then ltpk, in that order.
        val deviceInfo = iosDeviceX + clientId + ltpk
        val signature = Crypto.ed25519Sign(ltsk, deviceInfo)
        val subTlv = Tlv8.write(mapOf(1 to clientId, 3 to ltpk, 10 to signature))
        // The nonce label differs per message, so M5 and M6 never reuse a nonce under
        // sessionEncKey.
        val encrypted = Crypto.chachaEncrypt(sessionEncKey, pairingNonce("PS-Msg05"), subTlv, null)
        val m5 = Tlv8.write(mapOf(6 to byteArrayOf(5), 5 to encrypted))
        val m6 = postTlv("/pair-setup", m5)

        val encryptedData = m6[5] ?: throw AirPlayException("missing encrypted data in M6")
        val responseTlv = Tlv8.read(
            Crypto.chachaDecrypt(sessionEncKey, pairingNonce("PS-Msg06"), encryptedData, null),
        )
        val atvId = responseTlv[1] ?: throw AirPlayException("missing accessory identifier")
        val atvLtpk = responseTlv[3] ?: throw AirPlayException("missing accessory public key")
        // Clearing the SRP object forces a new startPinPairing before another finish attempt; salt
        // and server key stay set but are overwritten by the next start.
        setupSrp = null
        // The first argument is the device's long-term public key; pairVerify reads it back as
        // credentials.ltpk to check the device's signature, while ltsk signs our own M3.
        return HapCredentials(atvLtpk, ltsk, atvId, clientId)
    }

    /** Reconnect: M1–M4 with stored credentials, then the channel is encrypted. */
    suspend fun pairVerify(credentials: HapCredentials) {
        // A fresh X25519 key pair per verify gives each reconnect its own shared secret and
        // control keys.
        val x = Crypto.generateX25519()
        val m1 = Tlv8.write(mapOf(
            6 to byteArrayOf(1),
            3 to x.publicKey,
        ))
        val m2 = postTlv("/pair-verify", m1)
        val atvPub = m2[3] ?: throw AirPlayException("missing session public key")
        val encData = m2[5] ?: throw AirPlayException("missing encrypted data (verify M2)")

        // The verify session key and, later, both control keys all come from this one X25519
        // shared secret with different HKDF labels.
        val sharedKey = Crypto.x25519Agree(x, atvPub)
        val sessionKey = Crypto.hkdfSha512("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", sharedKey)
        val inner = Tlv8.read(Crypto.chachaDecrypt(sessionKey, pairingNonce("PV-Msg02"), encData, null))
        val atvId = inner[1] ?: throw AirPlayException("missing identifier")
        val signature = inner[10] ?: throw AirPlayException("missing signature")
        // A reply signed by a different accessory identifier is rejected before its signature is
        // checked.
        if (!atvId.contentEquals(credentials.atvId)) {
            throw AirPlayException("identifier mismatch")
        }
        // The device signs its ephemeral key, its identifier, then our ephemeral key;
        // ed25519Verify checks that message against the stored device key.
        val device = atvPub + atvId + x.publicKey
        if (!Crypto.ed25519Verify(credentials.ltpk, device, signature)) {
            throw AirPlayException("device signature verification failed")
        }

        // M3: prove ownership
        val dev = x.publicKey + credentials.clientId + atvPub
        val devSig = Crypto.ed25519Sign(credentials.ltsk, dev)
        val subTlv = Tlv8.write(mapOf(1 to credentials.clientId, 10 to devSig))
        val encryptedOut = Crypto.chachaEncrypt(sessionKey, pairingNonce("PV-Msg03"), subTlv, null)
        val m3 = Tlv8.write(mapOf(6 to byteArrayOf(3), 5 to encryptedOut))
        // The M4 reply is read as plaintext, so it must arrive before enable switches the channel
        // to encrypted framing.
        postTlv("/pair-verify", m3)

        // The write key encrypts outgoing data and the read key decrypts incoming data.
        val outKey = Crypto.hkdfSha512("Control-Salt", "Control-Write-Encryption-Key", sharedKey)
        val inKey = Crypto.hkdfSha512("Control-Salt", "Control-Read-Encryption-Key", sharedKey)
        crypto.enable(outKey, inKey)
    }

    /**
     * Any non-2xx status throws before the body is parsed, and TLV type 7 in a 2xx reply still
     * throws with its first byte as the code, or -1 if that item is empty.
     */
    private suspend fun postTlv(path: String, tlv: ByteArray): Map<Int, ByteArray> {
        val resp = request("POST", path, hkpHeaders(), tlv)
        if (resp.status < 200 || resp.status >= 300) {
            throw AirPlayException("$path returned ${resp.status}")
        }
        val data = Tlv8.read(resp.body)
        data[7]?.let { throw AirPlayException("device error code ${it.firstOrNull()?.toInt() ?: -1}") }
        return data
    }

    /**
     * PIN pair-setup and pair-verify send X-Apple-HKP 3, while the transient flow sends 4 through
     * octetHeaders.
     */
    private fun hkpHeaders() = linkedMapOf(
        "User-Agent" to "AirPlay/320.20",
        "Connection" to "keep-alive",
        "X-Apple-HKP" to "3",
        "Content-Type" to "application/octet-stream",
    )

    /** 12-byte nonce: zero bytes followed by the ASCII label, right-aligned. */
    private fun pairingNonce(label: String): ByteArray {
        // For example, "PS-Msg05" is 8 bytes and lands at offsets 4 to 11 after four zero bytes; a
        // label longer than 12 bytes would make copyInto throw.
        val ascii = label.toByteArray(Charsets.US_ASCII)
        val n = ByteArray(12)
        ascii.copyInto(n, 12 - ascii.size)
        return n
    }

    /**
     * Closing the timing socket makes its blocked receive fail, which ends the echo thread; each
     * close is wrapped so one failure does not skip the other.
     */
    fun close() {
        runCatching { timingSocket?.close() }
        timingSocket = null
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * False before connectRaw and after close, because close sets the socket to null.
     */
    fun isConnected(): Boolean = socket?.isConnected == true && socket?.isClosed == false

    /**
     * Unlike the PIN flow, these calls use request directly, so HTTP status codes and TLV error
     * items are not checked here.
     */
    private suspend fun transientPair() {
        // 1) create pairing session
        request("POST", "/pair-pin-start", AIRPLAY_HEADERS, ByteArray(0))

        val srp = HapSrp()

        // 2) M1 — the ATV replies with an HAP TLV (salt + public key)
        val m1 = Tlv8.write(
            mapOf(
                0 to byteArrayOf(0), // kTLVType_Method = pairSetup
                6 to byteArrayOf(1), // kTLVType_State = M1
                19 to byteArrayOf(TRANSIENT_FLAG), // kTLVType_Flags = transient
            ),
        )
        // With no status check, a missing salt is the first sign of failure, so the exception
        // reports the status and the TLV keys received.
        val m2 = request("POST", "/pair-setup", octetHeaders(), m1)
        // Hex-dumps the raw M2 body when the AIRPLAY_DEBUG environment variable is set.
        if (DEBUG) println("AIRPLAY M2 status=${m2.status} bodyHex=${m2.body.joinToString("") { "%02x".format(it) }}")
        val pairing = Tlv8.read(m2.body)
        val salt = pairing[2] ?: throw AirPlayException("no salt in pair-setup (m2 status=${m2.status}, tlv keys=${pairing.keys})")
        val serverPub = pairing[3] ?: throw AirPlayException("no public key in pair-setup")

        // 3) proof + M3
        srp.step1(TRANSIENT_PIN)
        val (clientPub, proof) = srp.step2(serverPub, salt)
        val m3 = Tlv8.write(
            mapOf(
                6 to byteArrayOf(3), // M3
                3 to clientPub,
                4 to proof,
            ),
        )
        // The body of the M3 reply is discarded; control keys come directly from the SRP session
        // key.
        request("POST", "/pair-setup", octetHeaders(), m3)

        // 4) establish keys
        val outKey = Crypto.hkdfSha512("Control-Salt", "Control-Write-Encryption-Key", srp.sessionKey)
        val inKey = Crypto.hkdfSha512("Control-Salt", "Control-Read-Encryption-Key", srp.sessionKey)
        crypto.enable(outKey, inKey)
    }

    /** Device information (`GET /info`). */
    suspend fun fetchInfo(): AirPlayResponse =
        request("GET", "/info", plainHeaders(), ByteArray(0))

    /** `GET /info` sent over the current (possibly encrypted) session. */
    suspend fun fetchInfoEncrypted(): AirPlayResponse =
        request("GET", "/info", plainHeaders(), ByteArray(0))

    /**
     * Starts playing the media at [url]. [position] is the start offset in
     * seconds ("Content-Location" + "Start-Position" binary plist).
     */
    suspend fun playUrl(url: String, position: Double = 0.0): AirPlayResponse {
        // The position goes into both start-position keys, and the client-wide sessionId fills
        // both uuid and X-Apple-Session-ID.
        val plist = BinaryPlist.write(
            pdict(
                "Content-Location" to pstr(url),
                "Start-Position" to PReal(position),
                "Start-Position-Seconds" to PReal(position),
                "uuid" to pstr(sessionId),
                "streamType" to PInt(1),
                "mediaType" to pstr("file"),
                "rate" to PReal(1.0),
                "volume" to PReal(1.0),
                "model" to pstr("iPhone14,3"),
                "clientBundleID" to pstr("com.apple.TVRemote"),
                "clientProcName" to pstr("TVRemote"),
                "playbackRestrictions" to PInt(0),
                "X-Apple-Session-ID" to pstr(sessionId),
            ),
        )
        // request adds Host, CSeq and Content-Length after these headers.
        val playHeaders = linkedMapOf(
            "User-Agent" to "MediaControl/1.0",
            "Content-Type" to "application/x-apple-binary-plist",
            "X-Apple-Session-ID" to sessionId,
            "X-Apple-ProtocolVersion" to "1",
            "X-Apple-Stream-ID" to "1",
        )
        // The reply is returned unchecked, so callers must inspect the status.
        return request("POST", "/play", playHeaders, plist)
    }

    /**
     * Current playback info: flags a failed request as disconnected and an
     * error reply as error.
     */
    suspend fun playbackInfo(): PlaybackInfo {
        // Any failure of the request, including a socket or I/O error, is reported as disconnected
        // rather than thrown.
        val resp = runCatching { request("GET", "/playback-info", plainHeaders(), ByteArray(0)) }.getOrNull()
            ?: return PlaybackInfo(null, null, null, disconnected = true)
        // ISO-8859-1 maps each byte to exactly one char, so binary and XML bodies can both be
        // searched as text without decode errors.
        val plistText = String(resp.body, Charsets.ISO_8859_1)
        // A body with an error key counts as an error whatever the status. A binary plist stores
        // the key as marker 0x55 (ASCII string, 5 chars), then the chars.
        if ("<key>error</key>" in plistText || "\u0055error" in plistText) {
            return PlaybackInfo(null, null, null, error = true)
        }
        // Each missing or non-numeric key becomes null independently.
        return PlaybackInfo(
            plistNumber(resp.body, "duration"),
            plistNumber(resp.body, "position"),
            plistNumber(resp.body, "rate"),
        )
    }

    /** Stops the current video (`POST /stop`). */
    suspend fun stop() {
        // Failures are swallowed, so stop, setRate and scrub give no sign that the device did not
        // act.
        runCatching { request("POST", "/stop", plainHeaders(), ByteArray(0)) }
    }

    /** Play/pause (`POST /rate?value=`). */
    suspend fun setRate(rate: Double) {
        // The value is Kotlin's Double text, so setRate(1.0) sends /rate?value=1.0.
        runCatching { request("POST", "/rate?value=$rate", plainHeaders(), ByteArray(0)) }
    }

    /** Seek (`POST /scrub?position=`). */
    suspend fun scrub(position: Double) {
        // For example, scrub(90.5) sends /scrub?position=90.5.
        runCatching { request("POST", "/scrub?position=$position", plainHeaders(), ByteArray(0)) }
    }

    /** Event port reported in the RTSP SETUP reply. */
    var eventPort: Int = 0
        /**
         * Only playVideo writes this field; it is 0 when the SETUP reply has no eventPort.
         */
        private set

    /**
     * Sets up an RTSP session (SETUP/RECORD), then plays [url] via `/play`.
     */
    suspend fun playVideo(url: String, position: Double = 0.0): AirPlayResponse {
        // Timing server: echoes requests back with type 0xD3.
        val timingPort = startTimingServer()
        // This UUID is separate from sessionId, so each playVideo call gets a new RTSP session
        // UUID while /play keeps the client-wide one.
        val sessionUuid = UUID.randomUUID().toString().uppercase()
        val setupPlist = BinaryPlist.write(
            pdict(
                "deviceID" to pstr("AA:BB:CC:DD:EE:FF"),
                "sessionUUID" to pstr(sessionUuid),
                "timingPort" to PInt(timingPort.toLong()),
                "timingProtocol" to pstr("NTP"),
                "isMultiSelectAirPlay" to PBool(true),
                "groupContainsGroupLeader" to PBool(false),
                "macAddress" to pstr("AA:BB:CC:DD:EE:FF"),
                "model" to pstr("iPhone14,3"),
                "name" to pstr("Android Remote"),
                "osBuildVersion" to pstr("20F66"),
                "osName" to pstr("iPhone OS"),
                "osVersion" to pstr("16.5"),
                "senderSupportsRelay" to PBool(false),
                "sourceVersion" to pstr("690.7.1"),
                "statsCollectionEnabled" to PBool(false),
            ),
        )
        val setupResp = rtsp(
            "SETUP", null,
            mapOf("Content-Type" to "application/x-apple-binary-plist"),
            setupPlist,
        )
        if (DEBUG) println("AIRPLAY SETUP status=${setupResp.status} bodyBytes=${setupResp.body.size}")
        // If the body fails to parse, eventPort keeps its previous value; if it parses but lacks
        // the key, eventPort becomes 0.
        runCatching {
            eventPort = ((BinaryPlist.read(setupResp.body) as? Map<*, *>)?.get("eventPort")
                as? Number)?.toInt() ?: 0
        }
        if (DEBUG) println("AIRPLAY eventPort=$eventPort")
        // Neither the SETUP nor the RECORD status is checked, so playUrl runs whatever they
        // return.
        val recordResp = rtsp(
            "RECORD", null,
            mapOf("Range" to "npt=0-", "RTP-Info" to "seq=0;rtptime=0"),
            ByteArray(0),
        )
        if (DEBUG) println("AIRPLAY RECORD status=${recordResp.status}")
        return playUrl(url, position)
    }

    /** POST /feedback keepalive. */
    suspend fun feedback() {
        // Sent through rtsp, so it carries an RTSP/1.0 request line and the DACP headers rather
        // than HTTP/1.1 and Host.
        runCatching { rtsp("POST", "/feedback", emptyMap(), ByteArray(0)) }
    }

    /**
     * Fixed per client in the range 0 to 2^32 - 1; it forms the path of the default RTSP URL.
     */
    private val rtspSessionId = kotlin.random.Random.nextLong(0, 1L shl 32)
    /**
     * Eight random bytes as 16 uppercase hex digits; a byte of 10 becomes "A" and is padded to
     * "0A".
     */
    private val dacpId = (0 until 8).joinToString("") {
        kotlin.random.Random.nextInt(256).toString(16).uppercase().padStart(2, '0')
    }
    /**
     * Drawn from 1 to 2^32 - 1 once per client and repeated in every RTSP request.
     */
    private val activeRemote = kotlin.random.Random.nextLong(1, 1L shl 32)
    private var timingSocket: java.net.DatagramSocket? = null
    /**
     * Null before connectRaw, in which case rtsp falls back to host.
     */
    fun getLocalAddress() = socket?.localAddress?.hostAddress

    private fun startTimingServer(): Int {
        // Port 0 asks the OS for any free UDP port, which is then advertised as timingPort.
        val s = java.net.DatagramSocket(0)
        // A second playVideo replaces the first timing socket, which ends its echo thread.
        runCatching { timingSocket?.close() }
        timingSocket = s
        // A daemon thread, so a running echo loop does not keep the JVM alive.
        Thread({
            val buf = ByteArray(64)
            while (!s.isClosed) {
                val p = java.net.DatagramPacket(buf, buf.size)
                if (runCatching { s.receive(p) }.isFailure) break
                // Takes the first 32 bytes of the shared 64-byte receive buffer, zero-filled where
                // nothing has been written yet, and each reply goes back to the sender's address
                // and port.
                val d = p.data.copyOf(32)
                if (d.isNotEmpty()) d[1] = 0xD3.toByte()
                runCatching { s.send(java.net.DatagramPacket(d, 32, p.address, p.port)) }
            }
        }, "airplay-timing").apply { isDaemon = true }.start()
        return s.localPort
    }

    /** RTSP request over the (possibly encrypted) channel. */
    private suspend fun rtsp(
        method: String, target: String?, headers: Map<String, String>, body: ByteArray,
    ): AirPlayResponse = withContext(Dispatchers.IO) {
        val out = output ?: throw AirPlayException("not connected")
        val path = target ?: "rtsp://${getLocalAddress() ?: host}/$rtspSessionId"
        val head = buildString {
            append("$method $path RTSP/1.0\r\n")
            append("CSeq: ${cseq++}\r\n")
            append("DACP-ID: $dacpId\r\n")
            append("Active-Remote: $activeRemote\r\n")
            append("Client-Instance: $dacpId\r\n")
            append("User-Agent: AirPlay/550.10\r\n")
            headers.forEach { (k, v) -> append("$k: $v\r\n") }
            // This line also ends the header block with the blank line readResponse searches for.
            append("Content-Length: ${body.size}\r\n\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
        // Header and body are wrapped as one buffer, so the crypto layer sees the whole message in
        // a single call.
        out.write(crypto.wrap(head + body))
        out.flush()
        readResponse()
    }

    /**
     * linkedMapOf keeps insertion order, so caller headers go out in the order they were built.
     */
    private suspend fun request(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): AirPlayResponse = withContext(Dispatchers.IO) {
        val out = output ?: throw AirPlayException("not connected")
        val head = buildString {
            append("$method $path HTTP/1.1\r\n")
            append("Host: $host\r\n")
            append("CSeq: ${cseq++}\r\n")
            headers.forEach { (k, v) -> append("$k: $v\r\n") }
            append("Content-Length: ${body.size}\r\n")
            append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
        out.write(crypto.wrap(head + body))
        out.flush()
        readResponse()
    }

    private fun readResponse(): AirPlayResponse {
        val buf = ByteArrayOutputStream()
        val tmp = ByteArray(8192)
        val inp = input ?: throw AirPlayException("not connected")

        // Returns the index of the first CRLFCRLF, or -1; for buffers shorter than 4 bytes the
        // loop range is empty.
        fun headerEnd(b: ByteArray): Int {
            for (i in 0..b.size - 4) {
                if (b[i] == 13.toByte() && b[i + 1] == 10.toByte() &&
                    b[i + 2] == 13.toByte() && b[i + 3] == 10.toByte()
                ) return i
            }
            return -1
        }

        // Bytes are unwrapped as they arrive, so the header search always runs on plaintext.
        var headerEnd = headerEnd(buf.toByteArray())
        while (headerEnd < 0) {
            val n = inp.read(tmp)
            if (n < 0) throw AirPlayException("connection closed")
            buf.write(crypto.unwrap(tmp.copyOfRange(0, n)))
            headerEnd = headerEnd(buf.toByteArray())
        }

        val bytes = buf.toByteArray()
        val headerText = String(bytes, 0, headerEnd, Charsets.ISO_8859_1)
        val lines = headerText.split("\r\n")
        // The status is the second token of the first line, e.g. "RTSP/1.0 200 OK" gives 200;
        // anything unparsable gives 0.
        val status = lines.first().split(" ").getOrNull(1)?.toIntOrNull() ?: 0
        val headers = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val idx = line.indexOf(':')
            // Header names are lowercased, and a repeated header replaces the earlier value.
            if (idx > 0) headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
        }
        // Without Content-Length the body is taken as empty and no further reads happen.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val bodyStart = headerEnd + 4
        // Read body if not fully received
        while (buf.size() - bodyStart < contentLength) {
            val n = inp.read(tmp)
            if (n < 0) break
            buf.write(crypto.unwrap(tmp.copyOfRange(0, n)))
        }
        val allBytes = buf.toByteArray()
        // With headerEnd 100 and Content-Length 20, the body is bytes 104 to 123; bytes past the
        // body are not kept for the next reply.
        val bodyBytes = allBytes.copyOfRange(bodyStart, minOf(allBytes.size, bodyStart + contentLength))
        return AirPlayResponse(status, headers, bodyBytes)
    }

    /**
     * Used for the transient M1 and M3 posts.
     */
    private fun octetHeaders() = linkedMapOf(
        "User-Agent" to "AirPlay/320.20",
        "Connection" to "keep-alive",
        "X-Apple-HKP" to "4",
        "Content-Type" to "application/octet-stream",
    )

    /**
     * Sent with /info, /playback-info, /stop, /rate and /scrub.
     */
    private fun plainHeaders() = linkedMapOf(
        "User-Agent" to "AirPlay/550.10",
    )

    /**
     * Reads a numeric value from a playback-info body, which may be a binary
     * or an XML plist.
     */
    private fun plistNumber(body: ByteArray, key: String): Double? {
        // Binary plists start with the 8-byte ASCII magic "bplist00"; any other body is treated as
        // XML text.
        if (body.size >= 8 && String(body, 0, 8, Charsets.US_ASCII) == "bplist00") {
            return bplistDouble(body, key)
        }
        val xml = String(body, Charsets.UTF_8)
        // The key is regex-escaped, so "<key>duration</key> <real>123.5</real>" yields 123.5, and
        // integer values are accepted too.
        val pattern = Regex("<key>${Regex.escape(key)}</key>\\s*<(real|integer)>([-0-9.eE+]+)</(?:real|integer)>")
        return pattern.find(xml)?.groupValues?.get(2)?.toDoubleOrNull()
    }

    /** The number under `key` in a binary plist's top dictionary. */
    private fun bplistDouble(body: ByteArray, key: String): Double? =
        ((runCatching { BinaryPlist.read(body) }.getOrNull() as? Map<*, *>)?.get(key) as? Number)?.toDouble()
}
