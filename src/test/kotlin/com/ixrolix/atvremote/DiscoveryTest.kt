/*
 * Tests the app's network service discovery against Robolectric's NsdManager shadow. discovering
 * runs Discovery.discover on an IO coroutine, recording every emitted device list in emitted and
 * the latest one in seen. It waits for the AirPlay browse to start before the test body runs.
 * answer plays the network's part: it reports a found service to the browse listeners of its type,
 * then answers pending resolves with a host, a port and an optional model TXT attribute. The tests
 * cover name cleaning, model naming, resolve retries and the merging of one TV's two services.
 */
package com.ixrolix.atvremote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.discovery.Discovery
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * The shadow exposes the listeners the app registered, so the test can call them directly.
     */
    private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val seen = MutableStateFlow<List<AppleTvDevice>>(emptyList())
    /**
     * The collector appends on an IO thread while the test thread reads, hence a thread-safe list.
     */
    private val emitted = CopyOnWriteArrayList<List<AppleTvDevice>>()

    /** Collects the app's discovery until [block] is done, answering its browses through [answer]. */
    private fun discovering(block: suspend () -> Unit) = runBlocking {
        val job = launch(Dispatchers.IO) { Discovery(app).discover().collect { emitted += it; seen.value = it } }
        // The test body starts only once the app has registered its AirPlay browse.
        TestTv.waitFor("the browse") { nsd.getDiscoveryListeners(Discovery.AIRPLAY_TYPE).orEmpty().isNotEmpty() }
        block()
        // Cancelling stops collection; runBlocking then returns once the job has finished.
        job.cancel()
    }

    /**
     * The network finds a service of [type] and resolves it to [host] (127.0.0.[host]), [port] and
     * TXT [model]. When [busy], it first refuses the resolve as already active, as older Android
     * does while another one runs, and answers the app's next resolve.
     */
    private fun answer(type: String, name: String, model: String?, host: Int, port: Int, busy: Boolean = false) {
        // Builds a fresh info object with only name and type each time it is needed.
        fun service() = NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
        }
        nsd.getDiscoveryListeners(type).orEmpty().forEach { it.onServiceFound(service()) }
        // When busy, captures the resolve listeners waiting now, so they can be failed and later
        // excluded.
        val refused = if (!busy) emptySet() else nsd.getResolveListeners(service()).orEmpty().toSet()
        refused.forEach { it.onResolveFailed(service(), NsdManager.FAILURE_ALREADY_ACTIVE) }
        // Blocks until the app registers a new resolve listener, which shows it retried after the
        // refusal.
        if (busy) TestTv.waitFor("the resolve again") { nsd.getResolveListeners(service()).orEmpty().any { it !in refused } }
        @Suppress("DEPRECATION")
        val resolved = service().apply {
            this.host = InetAddress.getByAddress(byteArrayOf(127, 0, 0, host.toByte()))
            this.port = port
            if (model != null) setAttribute("model", model)
        }
        // Only listeners that were not refused receive the resolution, so the refused first
        // attempt never succeeds.
        nsd.getResolveListeners(resolved).orEmpty().filter { it !in refused }.forEach { it.onServiceResolved(resolved) }
    }

    @Test fun namesAreCleanedAndModelsNamed() = discovering {
        // service name, TXT model -> the name and model the app lists.
        val cases = listOf(
            Triple("Den\\032TV", "AppleTV14,1", "Den TV" to "Apple TV 4K (3rd gen)"),
            Triple("\\032", "AppleTV11,1", "Apple TV" to "Apple TV 4K"),
            Triple("Office", "AppleTV6,2", "Office" to "Apple TV 4K"),
            Triple("Bedroom", "AppleTV5,3", "Bedroom" to "Apple TV HD"),
            Triple("Attic", "AppleTV3,2", "Attic" to "Apple TV"),
            Triple("Garage", null, "Garage" to "Apple TV"),
        )
        // The second is resolved only when tried again.
        cases.forEachIndexed { i, (name, model, _) -> answer(Discovery.COMPANION_TYPE, name, model, i + 1, 1000 + i, busy = i == 1) }
        // Waits up to 10 s for a list holding all six devices.
        val listed = withTimeout(10_000) { seen.first { it.size == cases.size } }
        // Ports are 1000 + index, so sorting by port restores case order. For example,
        // "Den\\032TV" must list as "Den TV", while "\\032" alone falls back to "Apple TV".
        assertEquals(cases.map { it.third }, listed.sortedBy { it.port }.map { it.name to it.model })
    }

    /**
     * Den's companion service resolves before its AirPlay one; Office's arrive in the opposite
     * order.
     */
    @Test fun aTvsTwoServicesListOnceWithItsCompanionPort() = discovering {
        answer(Discovery.COMPANION_TYPE, "Den", "AppleTV14,1", 1, 49152)
        answer(Discovery.AIRPLAY_TYPE, "Den", "AppleTV14,1", 1, 7000)
        // AirPlay first: not listed until its companion-link service resolves.
        answer(Discovery.AIRPLAY_TYPE, "Office", "AppleTV11,1", 2, 7000)
        answer(Discovery.COMPANION_TYPE, "Office", null, 2, 49153)
        val listed = withTimeout(10_000) { seen.first { it.size == 2 } }
        // A device's id is its host plus companion port, never the AirPlay port.
        assertEquals(listOf("127.0.0.1:49152", "127.0.0.2:49153"), listed.map { it.id }.sorted())
        assertEquals(listOf(49152, 49153), listed.map { it.port }.sorted())
        // Office's companion-link TXT has no model: the AirPlay one stays.
        assertEquals(listOf("Apple TV 4K (3rd gen)", "Apple TV 4K"), listed.sortedBy { it.port }.map { it.model })
        // No emitted list ever contained a device on AirPlay port 7000, so AirPlay-only entries
        // never appeared, even briefly.
        assertEquals(emptyList<AppleTvDevice>(), emitted.flatten().filter { it.port == 7000 })
    }
}
