// Stand-in for an Apple TV (a device these machines lack): its DNS-SD announcements, under Robolectric.
package com.ixrolix.atvremote.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ixrolix.atvremote.discovery.Discovery
import org.robolectric.Shadows

/**
 * Plays the network's part of discovery through Robolectric's shadow NsdManager, which records the
 * app's browse and resolve listeners: [tv]'s `_companion-link._tcp.` and `_airplay._tcp.` services
 * are found, then resolved to the stand-in's address, ports and TXT `model`, as Android gives TXT
 * only with a resolved record.
 */
object StandInDiscovery {
    /** Waits up to [timeoutMs] for the app to browse each service type, then answers it. */
    fun announce(context: Context, tv: AppleTvStandIn, timeoutMs: Long = 10_000) {
        val nsd = Shadows.shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val deadline = System.currentTimeMillis() + timeoutMs
        for ((type, port) in listOf(Discovery.COMPANION_TYPE to tv.companionPort, Discovery.AIRPLAY_TYPE to tv.airplayPort)) {
            var browsers = nsd.getDiscoveryListeners(type).orEmpty()
            while (browsers.isEmpty()) {
                check(System.currentTimeMillis() < deadline) { "the app never browsed $type" }
                Thread.sleep(20)
                browsers = nsd.getDiscoveryListeners(type).orEmpty()
            }
            browsers.forEach { it.onServiceFound(service(tv, type)) }
            @Suppress("DEPRECATION")
            val resolved = service(tv, type).apply {
                host = tv.address
                this.port = port
                setAttribute("model", tv.model)
            }
            nsd.getResolveListeners(resolved).orEmpty().forEach { it.onServiceResolved(resolved) }
        }
    }

    private fun service(tv: AppleTvStandIn, type: String) = NsdServiceInfo().apply {
        // DNS-SD escapes a space in a service name as "\032".
        serviceName = tv.name.replace(" ", "\\032")
        serviceType = type
    }
}
