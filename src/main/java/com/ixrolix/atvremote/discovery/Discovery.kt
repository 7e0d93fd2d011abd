package com.ixrolix.atvremote.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.ixrolix.atvremote.data.AppleTvDevice

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Discovers Apple TVs on the local network via [NsdManager] (mDNS/DNS-SD).
 *
 * We browse the two well-known service types:
 *  - [COMPANION_TYPE] — the HAP companion-link service (pairing + HID control).
 *  - [AIRPLAY_TYPE] — carries the friendly device name and model in its TXT record.
 *
 * Those results are merged into one [AppleTvDevice] per host, with the companion-link port.
 */
class Discovery(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** Flow of discovered Apple TVs; collecting starts a scan. */
    fun discover(): Flow<List<AppleTvDevice>> = callbackFlow {
        // Keyed by host, so a TV's companion-link and AirPlay results merge into one entry. Its
        // port, and the id "host:port", are the companion-link service's: the port the app pairs
        // and connects with.
        val devices = mutableMapOf<String, AppleTvDevice>()
        fun emitDevices() {
            // Sends a snapshot copy so later upserts don't change a list already delivered. A host
            // seen only through AirPlay so far (port 0) is not listed yet.
            // trySend does not suspend; a send that fails is dropped.
            trySend(devices.values.filter { it.port != 0 })
        }
        fun upsert(name: String, host: String, companionPort: Int?, model: String?) {
            val existing = devices[host]
            val port = companionPort ?: existing?.port ?: 0
            val id = "$host:$port"
            // Model is taken from the newest result when one is given. Otherwise it falls back to
            // the saved model, then to "Apple TV".
            devices[host] = AppleTvDevice(
                id = id,
                // Keep the first good name we got; only upgrade a "Apple TV" fallback.
                name = if (existing == null || existing.name == "Apple TV") name else existing.name,
                host = host,
                port = port,
                model = model ?: existing?.model ?: "Apple TV",
            )
        }

        /** Resolves a discovered service into a (name, host, port, model) for a remote TV. */
        fun resolve(
            nsdManager: NsdManager,
            serviceInfo: NsdServiceInfo,
            onResolved: (Endpoint) -> Unit,
        ) {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(
                serviceInfo,
                object : NsdManager.ResolveListener {
                    // Older Android runs one resolve at a time and fails the others as already
                    // active; those are tried again shortly. Any other failed resolve is ignored
                    // and not retried, so that service adds no device.
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            launch { delay(RESOLVE_RETRY_MS); resolve(nsdManager, serviceInfo, onResolved) }
                        }
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        // Results without an address are dropped.
                        val host = serviceInfo.host?.hostAddress ?: return
                        onResolved(
                            Endpoint(
                                name = serviceInfo.serviceName,
                                host = host,
                                // Companion-link & AirPlay advertise their listening port.
                                port = serviceInfo.port,
                                // AirPlay carries the model in its TXT record, e.g. "AppleTV14,1".
                                model = serviceInfo.attributes["model"]?.let { bytes -> String(bytes) },
                            )
                        )
                    }
                },
            )
        }

        val discoveryListeners = mutableListOf<NsdManager.DiscoveryListener>()

        fun startBrowse(type: String) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    // Stop right away on a failed start. awaitClose stops it again later, and
                    // runCatching absorbs that second error.
                    runCatching { nsdManager.stopServiceDiscovery(this) }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    resolve(nsdManager, serviceInfo) { resolved ->
                        val companionPort = resolved.port.takeIf { type == COMPANION_TYPE }
                        upsert(cleanServiceName(resolved.name), resolved.host, companionPort, resolved.model?.let(::prettyModel))
                        emitDevices()
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            }
            // Recorded before discovery starts so that awaitClose always stops this listener.
            discoveryListeners += listener
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        }

        startBrowse(COMPANION_TYPE)
        startBrowse(AIRPLAY_TYPE)

        awaitClose {
            // runCatching because NsdManager throws when stopping a listener that is no longer
            // registered.
            discoveryListeners.forEach { runCatching { nsdManager.stopServiceDiscovery(it) } }
        }
    }

    private data class Endpoint(val name: String, val host: String, val port: Int, val model: String?)

    /**
     * DNS-SD escapes a space as "\032", so "Living\032Room" becomes "Living Room". A blank name
     * becomes "Apple TV".
     */
    private fun cleanServiceName(name: String): String =
        name.replace("\\032", " ").trim().ifEmpty { "Apple TV" }

    /**
     * The specific prefixes are checked first. The bare "AppleTV" prefix must stay last, or it
     * would match every model. An empty or missing model gives "Apple TV".
     */
    private fun prettyModel(model: String): String = when {
        model.startsWith("AppleTV14") -> "Apple TV 4K (3rd gen)"
        model.startsWith("AppleTV11") -> "Apple TV 4K"
        model.startsWith("AppleTV6") -> "Apple TV 4K"
        model.startsWith("AppleTV5") -> "Apple TV HD"
        model.startsWith("AppleTV") -> "Apple TV"
        else -> "Apple TV"
    }

    companion object {
        const val COMPANION_TYPE = "_companion-link._tcp."
        const val AIRPLAY_TYPE = "_airplay._tcp."
        private const val RESOLVE_RETRY_MS = 200L
    }
}
