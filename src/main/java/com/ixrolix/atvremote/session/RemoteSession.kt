package com.ixrolix.atvremote.session

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixrolix.atvremote.MainActivity
import com.ixrolix.atvremote.airplay.AirPlayClient
import com.ixrolix.atvremote.airplay.AirPlayException
import com.ixrolix.atvremote.airplay.MediaServer
import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.TouchAction
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.discovery.Discovery
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-wide singleton owning the Apple TV connection and the AirPlay cast session.
 * The Activity binds as a thin view; all mutation goes through here.
 */
object RemoteSession {

    private const val FAIL_COOLDOWN_MS = 4000L
    internal const val LIVE_TEXT_DEBOUNCE_MS = 140L
    internal const val REPEAT_INITIAL_DELAY_MS = 420L
    internal const val REPEAT_INTERVAL_MS = 130L
    internal const val RETRY_MAX_MS = 10000L
    internal const val RETRY_MIN_MS = 1000L
    private const val STARTUP_GRACE_POLLS = 15
    internal const val VOLUME_DEBOUNCE_MS = 80L

    /**
     * With a SupervisorJob, one failing coroutine does not cancel the command consumer or the
     * other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal lateinit var repository: RemoteRepository
    internal val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    internal var client: CompanionClient? = null
    internal var target: PairedDevice? = null     // last-paired device (controlled)
    private var initialized = false
    private val connectMutex = Mutex()
    private var repeatJob: Job? = null
    private var liveTextJob: Job? = null
    private var volumeJob: Job? = null
    private var sleepJob: Job? = null
    private var castJob: Job? = null
    private var appRef: Application? = null
    // AirPlay cast session (separate from the companion control link).
    internal var airplay: AirPlayClient? = null
    internal var mediaServer: MediaServer? = null
    private var pendingCastPin: CompletableDeferred<String>? = null
    internal var mutedVolume: Float? = null
    // Key presses are serialized on a single consumer; each runs in isolation so one failure
    // doesn't stop the queue.
    private val commandQueue = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    internal val failedEndpoints = java.util.concurrent.ConcurrentHashMap<String, Long>()   // "host:port" -> last failed at (ms)
    private var retryJob: Job? = null
    internal var retryDelay = RETRY_MIN_MS
    private var foreground = true
    internal var assumedAsleep = false
    // True while a foreground service keeps the session alive in the background.
    @Volatile var serviceRetained = false

    init {
        scope.launch {
            for (op in commandQueue) runCatching { op() }
        }
    }

    /** Guard re-entry, load persistence, observe network, kick off discovery loop. */
    fun init(app: Application) {
        // The flag is set before any setup work runs, so a second call returns at once, even while
        // the first call is still in progress or after it threw.
        synchronized(this) { if (initialized) return else initialized = true }
        appRef = app
        repository = RemoteRepository(app)
        val discovery = Discovery(app)
        // Network change (wifi handoff, IP change) → reconnect promptly instead of waiting.
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // A new network makes earlier failures meaningless, so cooldowns and backoff
                    // are reset before reconnecting.
                    failedEndpoints.clear(); retryDelay = RETRY_MIN_MS
                    scope.launch { ensureConnected() }
                }
            })
        }
        scope.launch { restoreRemoteState() }
        scope.launch { collectDiscovery(discovery) }
    }

    /** Call when the app returns to the foreground → reconnect promptly. */
    fun onForeground() { foreground = true; retryDelay = RETRY_MIN_MS; scope.launch { ensureConnected() } }

    /** Call when backgrounded → stop retrying, but keep the live connection. */
    fun onBackground() {
        foreground = false
        // While serviceRetained is set, the retry loop keeps running in the background.
        if (!serviceRetained) retryJob?.cancel()      // keep retrying while the service holds us
    }

    /** Connect to the target, trying the live (discovered) endpoint first, then the saved one. */
    internal suspend fun ensureConnected() {
        if (target == null) {
            _state.update { it.copy(phase = Phase.NoDevice) }
            return
        }
        if (client?.isConnected() == true) return
        // Only one connect attempt runs at a time. The same check is repeated inside the lock
        // because another caller may have connected while this one waited.
        connectMutex.withLock {
            if (client?.isConnected() == true) return
            val t = target ?: return
            // The device is matched by id or by name, so a target whose id changed is still found.
            // persistEndpoint then adopts the new id.
            val live = _state.value.discovered.firstOrNull { it.id == t.id || it.name == t.name }
            val endpoints = buildList {
                if (live != null) add(live.host to live.port)
                // The live endpoint is tried first. The saved endpoint is added only when it is
                // non-empty and differs from the live one, so the same address is never tried
                // twice.
                if (t.host.isNotEmpty() && (live == null || live.host != t.host || live.port != t.port)) {
                    add(t.host to t.port)
                }
            }
            if (endpoints.isEmpty()) {
                _state.update { it.copy(phase = Phase.Offline) }
                scheduleRetry()
                return
            }
            _state.update { if (it.phase != Phase.Connected) it.copy(phase = Phase.Connecting) else it }
            for ((host, port) in endpoints) {
                val key = "$host:$port"
                val failedAt = failedEndpoints[key]
                // Skip endpoints that failed moments ago.
                if (failedAt != null && System.currentTimeMillis() - failedAt < FAIL_COOLDOWN_MS) continue
                // The generation is bumped for every attempt, including ones that fail. Only the
                // listener made for the newest client passes the check in RemoteSessionListener, so
                // late callbacks from older clients are dropped.
                clientGen++
                val gen = clientGen
                val c = CompanionClient(host, port, scope)
                c.listener = RemoteSessionListener(gen)
                val result = runCatching { c.connect(t.credentials) }
                result.exceptionOrNull()?.let { Log.w("ATVRemote", "connect $key failed: $it") }
                if (result.isFailure) {
                    failedEndpoints[key] = System.currentTimeMillis()
                    continue
                }
                client = c
                assumedAsleep = false
                // One success clears every cooldown and resets the backoff to the minimum.
                failedEndpoints.clear()
                retryDelay = RETRY_MIN_MS
                persistEndpoint(t, live, host, port)
                _state.update {
                    it.copy(
                        phase = Phase.Connected, activeId = target?.id, activeName = target?.name,
                        paired = repository.pairedDevices(), message = null,
                    )
                }
                refreshApps()
                refreshUsers()
                // The pending launch is cleared before launching, so it fires once even if this
                // connection drops later.
                pendingLaunch?.let {
                    pendingLaunch = null
                    launchApp(it)
                }
                return
            }
            _state.update { it.copy(phase = Phase.Offline) }
            scheduleRetry()
        }
    }

    /** Save the endpoint that worked; adopt the live device's identity if it changed. */
    private suspend fun persistEndpoint(t: PairedDevice, live: AppleTvDevice?, host: String, port: Int) {
        if (live != null && live.host == host) {
            // The live device now reports a different id. The old record is removed and saved
            // again under the new id, which also changes what the target is.
            if (live.id != t.id) {
                repository.forget(t.id)
                val upgraded = t.copy(id = live.id, name = live.name, model = live.model, host = host, port = port)
                repository.save(upgraded)
                target = upgraded
                return
            }
            // Nothing changed, so the repository write is skipped.
            if (host == t.host && port == t.port && live.name == t.name) return
            val refreshed = t.copy(name = live.name, model = live.model, host = host, port = port)
            repository.save(refreshed)
            target = refreshed
            return
        }
        // This is reached when there was no live match or the live host differs. Only host and
        // port are updated.
        if (host == t.host && port == t.port) return
        repository.updateEndpoint(t.id, host, port)
        target = t.copy(host = host, port = port)
    }

    /**
     * This is the generation counter used by RemoteSessionListener. It only ever increases.
     */
    internal var clientGen = 0

    internal fun scheduleRetry() {
        // When the app is backgrounded with no service holding the session, no retry is scheduled.
        // onForeground restarts the loop.
        if (!foreground && !serviceRetained) return
        // At most one retry is pending at a time.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(retryDelay)
            // The delay doubles after each wait: 1000, 2000, 4000, 8000, then capped at 10000 ms.
            // It resets to 1000 on success, on a new Wi-Fi network and on foreground.
            retryDelay = (retryDelay * 2).coerceAtMost(RETRY_MAX_MS)
            ensureConnected()
        }
    }

    fun selectDevice(device: AppleTvDevice) {
        scope.launch { com.ixrolix.atvremote.session.selectDevice(device) }
    }

    internal var pairingClient: CompanionClient? = null

    /** Start pairing with an explicit device. */
    internal suspend fun beginPairing(device: AppleTvDevice) {
        _state.update { it.copy(pairing = true, message = null) }
        val pc = CompanionClient(device.host, device.port, scope)
        runCatching { pc.beginPairing() }
            .onSuccess {
                // pairingClient is stored only once pairing has begun, and submitPin does nothing
                // without it.
                pairingClient = pc
                _state.update { it.copy(pinDevice = device, pinError = false, pairing = false) }
            }
            .onFailure { e ->
                Log.e("ATVRemote", "beginPairing failed", e)
                _state.update { it.copy(pairing = false, message = e.message ?: e.toString()) }
            }
    }

    /** Finish pairing with the PIN shown on the Apple TV. */
    fun submitPin(pin: String) {
        val device = _state.value.pinDevice ?: return
        val pc = pairingClient ?: return
        scope.launch {
            runCatching { pc.finishPairing(pin) }
                .onSuccess { creds ->
                    val paired = PairedDevice(device.id, device.name, device.model, device.host, device.port, creds)
                    repository.save(paired)
                    target = paired
                    // The old connection is dropped, so ensureConnected connects to the new target.
                    clientGen++ // invalidate any in-flight connect for the old device.
                    client?.disconnect(); client = null
                    pc.disconnect()
                    pairingClient = null
                    _state.update {
                        it.copy(
                            pinError = false, pinDevice = null,
                            paired = repository.pairedDevices(), activeName = device.name, activeId = device.id,
                            phase = Phase.Connecting,
                        )
                    }
                    ensureConnected()
                }
                .onFailure { e ->
                    Log.e("ATVRemote", "finishPairing failed", e)
                    // finishPairing drops the pairing state, so pairing starts over before the error
                    // shows; pinDevice and pairingClient stay set, so another PIN can be submitted.
                    runCatching { pc.beginPairing() }
                    _state.update { it.copy(pinError = true, message = e.message ?: e.toString()) }
                }
        }
    }

    fun cancelPin() {
        pairingClient?.cancelPairing()
        pairingClient = null
        _state.update { it.copy(pinDevice = null, pinError = false, pairing = false) }
    }

    fun forget(id: String) {
        scope.launch {
            // This holds the connect lock, so forgetting a device cannot interleave with a connect
            // to that same device.
            connectMutex.withLock {
                repository.forget(id)
                if (target?.id == id) {
                    client?.disconnect(); client = null; target = null
                    _state.update { it.copy(phase = Phase.NoDevice, activeName = null, activeId = null) }
                }
                _state.update { it.copy(paired = repository.pairedDevices()) }
            }
        }
    }

    fun setDpadMode(enabled: Boolean) {
        _state.update { it.copy(dpadMode = enabled) }
        scope.launch { repository.setDpadMode(enabled) }
    }

    fun setKbNotifications(enabled: Boolean) {
        _state.update { it.copy(kbNotifications = enabled) }
        scope.launch { repository.setKbNotifications(enabled) }
    }

    fun clearMessage() { _state.update { it.copy(message = null) } }

    fun press(command: HidCommand) {
        assumedAsleep = false
        enqueueCommand { c -> c.pressCommand(command) }
    }

    // --- held-button input ---
    fun holdDown(command: HidCommand) { enqueueCommand { c -> c.buttonDown(command) } }
    fun holdUp(command: HidCommand) { enqueueCommand { c -> c.buttonUp(command) } }
    fun startRepeat(command: HidCommand) {
        assumedAsleep = false; repeatJob?.cancel()
        // The first press fires at once, the second after 420 ms, then one every 130 ms. A 1 s
        // hold sends presses at 0, 420, 550, 680, 810 and 940 ms, six in all.
        repeatJob = scope.launch {
            press(command); delay(REPEAT_INITIAL_DELAY_MS)
            while (true) { press(command); delay(REPEAT_INTERVAL_MS) }
        }
    }
    fun stopRepeat() { repeatJob?.cancel(); repeatJob = null }
    /** Touchpad tap = Select at the given touch position (0..1000 on each axis). */
    fun tapSelect(cx: Int = 500, cy: Int = 500) {
        assumedAsleep = false
        enqueueCommand { c -> c.trackpadClick(cx, cy) }
    }
    /** Physical Select DOWN (D-pad center). */
    fun selectDown() { enqueueCommand { c -> com.ixrolix.atvremote.session.selectDown(c) } }
    fun selectUp() { enqueueCommand { c -> com.ixrolix.atvremote.session.selectUp(c) } }

    /** Play/Pause as a single press of the HID Play/Pause button. */
    fun playPause() { enqueueCommand { c -> c.playPauseCommand() } }
    fun skipForward() { enqueueCommand { c -> com.ixrolix.atvremote.session.skipForward(c) } }
    fun skipBackward() { enqueueCommand { c -> com.ixrolix.atvremote.session.skipBackward(c) } }

    /**
     * withClient uses the client present right now and runs outside the command queue. It does
     * nothing when there is no client.
     */
    fun muteToggle() { withClient { c -> c.toggleMute() } }
    fun powerToggle() { withClient { c -> c.togglePower() } }

    fun refreshApps() { withClient { c -> c.refreshAppList() } }

    fun launchApp(bundleId: String) { assumedAsleep = false; withClient { c -> c.launchApp(bundleId) } }

    private var pendingLaunch: String? = null

    /** Launch now if connected; otherwise remember the app and launch it once connected. */
    fun launchWhenReady(bundleId: String) {
        // Only one launch can be pending. A later call replaces an earlier one.
        if (client?.isConnected() == true) launchApp(bundleId)
        else { pendingLaunch = bundleId; scope.launch { ensureConnected() } }
    }

    /** Toggle favorite. The top two favorites also become dynamic launcher shortcuts. */
    fun toggleFavorite(bundleId: String) {
        val cur = _state.value.favorites
        val next = if (bundleId in cur) cur - bundleId else cur + bundleId
        _state.update { it.copy(favorites = next) }
        scope.launch { repository.setFavoriteApps(next) }
        // This reads _state after the update above, so the new favorites are included.
        updateShortcuts()
    }

    internal fun updateShortcuts() {
        val ctx = appRef ?: return
        val s = _state.value
        fun intent(vararg kv: Pair<String, Any>) =
            Intent(ctx, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .apply { for ((k, v) in kv) when (v) {
                    is Boolean -> putExtra(k, v); is String -> putExtra(k, v) } }
        // Keyboard and Apps shortcuts first, then up to two favorites.
        val shortcuts = buildList {
            add(ShortcutInfoCompat.Builder(ctx, "keyboard")
                .setShortLabel("Keyboard")
                .setIcon(IconCompat.createWithResource(ctx, com.ixrolix.atvremote.R.drawable.ic_stat_remote))
                .setIntent(intent(MainActivity.EXTRA_OPEN_KEYBOARD to true)).build())
            add(ShortcutInfoCompat.Builder(ctx, "apps")
                .setShortLabel("Apps")
                .setIcon(IconCompat.createWithResource(ctx, com.ixrolix.atvremote.R.drawable.ic_stat_remote))
                .setIntent(intent(MainActivity.EXTRA_OPEN_APPS to true)).build())
            // Only favorites that appear in the app list get a shortcut, in app-list order, two at
            // most. That makes four shortcuts at most.
            s.apps.filter { it.bundleId in s.favorites }.take(2).forEach { app ->
                add(ShortcutInfoCompat.Builder(ctx, "fav_${app.bundleId}")
                    .setShortLabel(app.name)
                    .setIcon(IconCompat.createWithResource(ctx, com.ixrolix.atvremote.R.drawable.ic_stat_remote))
                    .setIntent(intent(MainActivity.EXTRA_LAUNCH_APP to app.bundleId)).build())
            }
        }
        // A launcher rejection is ignored. Favorites are already saved either way.
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(ctx, shortcuts) }
    }

    /** Pull the user list from the ATV. */
    fun refreshUsers() { withClient { c -> com.ixrolix.atvremote.session.refreshUsers(c) } }

    /** Switch the active account. */
    fun switchUser(accountId: String) { withClient { c -> c.switchUserSession(accountId) } }

    fun refreshVolume() { withClient { c -> com.ixrolix.atvremote.session.refreshVolume(c) } }

    /** Drag toward an absolute level; the send is debounced so only the latest level goes out. */
    fun setVolumeLevel(level: Float) {
        // For example, 1.3 is shown as 1.0. The UI updates at once, but only the last level within
        // 80 ms is sent.
        _state.update { it.copy(volume = level.coerceIn(0f, 1f)) }
        mutedVolume = null
        volumeJob?.cancel()
        volumeJob = scope.launch {
            delay(VOLUME_DEBOUNCE_MS)
            client?.setVolume(level.coerceIn(0f, 1f))
        }
    }

    fun setSleepTimer(minutes: Int?) {
        sleepJob?.cancel(); sleepJob = null
        if (minutes == null) { _state.update { it.copy(sleepTimerEndAt = null) }; return }
        // The value is computed as a Long: 30 minutes is 1,800,000 ms. Passing 0 puts the TV to
        // sleep almost at once.
        val end = System.currentTimeMillis() + minutes * 60_000L
        _state.update { it.copy(sleepTimerEndAt = end, message = "Apple TV will sleep in $minutes min") }
        sleepJob = scope.launch { com.ixrolix.atvremote.session.setSleepTimer(minutes) }
    }

    fun appSwitcher() { withClient { c -> c.appSwitcher() } }

    fun controlCenter() { withClient { c -> c.controlCenter() } }

    fun setSensitivity(value: Float) {
        _state.update { it.copy(sensitivity = value) }
        scope.launch { repository.setSensitivity(value) }
    }

    fun setHaptics(enabled: Boolean) {
        _state.update { it.copy(haptics = enabled) }
        scope.launch { repository.setHaptics(enabled) }
    }

    fun setKeepAwake(enabled: Boolean) {
        _state.update { it.copy(keepAwake = enabled) }
        scope.launch { repository.setKeepAwake(enabled) }
    }

    // --- AirPlay casting (plays media on the TV itself, not just mirrors the screen) ---

    private fun castHost(): String? =
        target?.host?.takeIf { it.isNotEmpty() }
            ?: _state.value.discovered.firstOrNull { it.id == target?.id }?.host

    /** Open an AirPlay session: reuse stored credentials if they still verify, else PIN-pair. */
    internal suspend fun openAirplay(host: String): AirPlayClient {
        // AirPlay credentials are keyed by the target id, or by host when there is no target.
        val id = target?.id ?: host
        repository.airplayCredentials(id)?.let { stored ->
            val ac = AirPlayClient(host)
            // If stored credentials fail to verify, that client is closed and a fresh client does
            // PIN pairing.
            val resumed = runCatching { ac.connectRaw(); ac.pairVerify(stored) }.isSuccess
            if (resumed) return ac
            runCatching { ac.close() }
        }
        val ac = AirPlayClient(host)
        ac.connectRaw()
        ac.startPinPairing()
        _state.update { it.copy(castPinDevice = target?.name ?: "Apple TV", castPinError = false) }
        var pinRequest = CompletableDeferred<String>()
        pendingCastPin = pinRequest
        // The loop ends only on a correct PIN. cancelCastPin or stopCastInternal ends the await
        // with an exception, and openAirplay then throws.
        while (true) {
            val pin = runCatching { pinRequest.await() }.onFailure { ac.close() }.getOrThrow()
            val creds = runCatching { ac.finishPinPairing(pin) }.getOrNull()
            if (creds != null) {
                repository.saveAirplayCredentials(id, creds)
                _state.update { it.copy(castPinDevice = null, castPinError = false) }
                // Fresh credentials are verified before returning, the same as on the resume path.
                runCatching { ac.pairVerify(creds) }.onFailure { ac.close() }.getOrThrow()
                return ac
            }
            // Wrong PIN: wait for a fresh entry.
            pinRequest = CompletableDeferred()
            pendingCastPin = pinRequest
            _state.update { it.copy(castPinError = true) }
        }
    }

    /**
     * A deferred completes once, so a second submit before the next prompt is ignored.
     */
    fun submitCastPin(pin: String) { pendingCastPin?.complete(pin) }
    fun cancelCastPin() {
        pendingCastPin?.completeExceptionally(AirPlayException("pairing cancelled"))
        pendingCastPin = null
        _state.update { it.copy(castPinDevice = null, castPinError = false) }
    }

    /** Cast a local file: serve it from the phone and hand the TV an HTTP URL it can pull. */
    fun castLocalMedia(uri: Uri) {
        val host = castHost() ?: run {
            _state.update { it.copy(castError = "Connect to an Apple TV first") }
            return
        }
        val ctx = appRef ?: return
        startCast(null) { com.ixrolix.atvremote.session.castLocalMedia(ctx, uri, host) }
    }

    fun castUrl(url: String, title: String = "Video") {
        val host = castHost() ?: run {
            _state.update { it.copy(castError = "Connect to an Apple TV first") }
            return
        }
        startCast(title) { com.ixrolix.atvremote.session.castUrl(host, url) }
    }

    private fun startCast(title: String?, connect: suspend () -> AirPlayClient) {
        // Only one cast runs at a time. Starting a new one tears down the previous job, client and
        // server.
        stopCastInternal()
        _state.update { it.copy(cast = CastState(title = title ?: "Video", connecting = true), castError = null) }
        castJob = scope.launch { com.ixrolix.atvremote.session.startCast(connect) }
    }

    /** Poll playback once a second for the scrubber. After playback has started, a few
     *  errored/ended polls end the session; if playback never starts, fail with a message. */
    internal suspend fun pollCast() {
        val ac = airplay ?: return
        var started = false
        var startupMisses = 0
        var endedMisses = 0
        // Exit once the session was stopped or replaced.
        while (airplay === ac && ac.isConnected()) {
            delay(1000)
            // A failed poll is skipped and does not count toward either miss counter.
            val info = runCatching { ac.playbackInfo() }.getOrNull() ?: continue
            when {
                // A reported duration means playback has started. Both counters are reset.
                info.duration != null -> {
                    started = true; startupMisses = 0; endedMisses = 0
                    _state.update {
                        val c = it.cast ?: return@update it
                        it.copy(cast = c.copy(
                            connecting = false,
                            position = info.position ?: c.position,
                            duration = info.duration,
                            playing = (info.rate ?: 1.0) > 0.0,
                        ))
                    }
                }
                started && (info.error || info.disconnected) -> {
                    endedMisses++
                    if (endedMisses >= 4) break
                }
                !started -> {
                    // About 15 s of successful polls with no duration, polls that fail outright
                    // don't count, and the cast is given up with a message.
                    if (++startupMisses >= STARTUP_GRACE_POLLS) {
                        _state.update {
                            it.copy(cast = null, castError = "\u201c${it.cast?.title ?: "Video"}\u201d didn't start \u2014 this Apple TV may need a newer casting method than this build supports.")
                        }
                        stopCastInternal()
                        return
                    }
                }
            }
        }
        // If we were superseded, don't close the new session.
        if (airplay === ac) stopCast()
    }

    fun castPlayPause() {
        val wasPlaying = _state.value.cast?.playing ?: return
        // The new state is not rolled back if pause or resume fails.
        _state.update { it.copy(cast = it.cast?.copy(playing = !wasPlaying)) }  // optimistic
        scope.launch { com.ixrolix.atvremote.session.castPlayPause(wasPlaying) }
    }

    fun castScrub(position: Double) {
        _state.update { it.copy(cast = it.cast?.copy(position = position)) }
        scope.launch { runCatching { airplay?.scrub(position) } }
    }

    fun stopCast() {
        // The client is taken out before teardown and closed only once /stop has gone out.
        val ac = airplay.also { airplay = null }
        scope.launch { runCatching { ac?.stop() }; runCatching { ac?.close() } }
        stopCastInternal()
        _state.update { it.copy(cast = null) }
    }

    internal fun stopCastInternal() {
        // Cancelling the pending PIN unblocks openAirplay with a CancellationException, which
        // startCast does not show as an error.
        pendingCastPin?.cancel(); pendingCastPin = null
        _state.update { it.copy(castPinDevice = null, castPinError = false) }
        castJob?.cancel(); castJob = null
        runCatching { airplay?.close() }; airplay = null
        runCatching { mediaServer?.stop() }; mediaServer = null
    }

    fun clearCastError() { _state.update { it.copy(castError = null) } }

    /** Feed one trackpad touch straight to the current client. */
    fun trackpadTouch(x: Int, y: Int, action: TouchAction, eventTimeNanos: Long) {
        client?.trackpadTouch(x, y, action, eventTimeNanos)
    }

    /** Streaming text: debounce keystrokes then push the full field text as-is. */
    fun sendLiveText(text: String) {
        // Each keystroke cancels the previous send. Only text that stays unchanged for 140 ms goes
        // out, and it replaces the whole field.
        liveTextJob?.cancel()
        liveTextJob = scope.launch {
            delay(LIVE_TEXT_DEBOUNCE_MS)
            client?.sendText(text)
        }
    }

    fun flushText(text: String) {
        // Cancelling the debounced send stops older text from arriving after the flush.
        liveTextJob?.cancel()
        withClient { c -> c.flushText(text) }
    }

    private fun enqueueCommand(block: suspend (CompanionClient) -> Unit) {
        // The client is read when the operation runs, not when it is queued. Queued input goes to
        // whichever client is current then, or is dropped if there is none. With unlimited
        // capacity, trySend never fails for lack of room.
        commandQueue.trySend { client?.let { block(it) } }
    }

    private fun withClient(block: suspend (CompanionClient) -> Unit) {
        val c = client ?: return
        scope.launch { runCatching { block(c) } }
    }
}
