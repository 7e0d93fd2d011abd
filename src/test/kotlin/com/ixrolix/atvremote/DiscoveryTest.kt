package com.ixrolix.atvremote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.discovery.Discovery
import java.net.InetAddress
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
    @Test fun namesAreCleanedAndModelsNamed() = runBlocking {
        // service name, TXT model -> the name and model the app lists.
        val cases = listOf(
            Triple("Den\\032TV", "AppleTV14,1", "Den TV" to "Apple TV 4K (3rd gen)"),
            Triple("\\032", "AppleTV11,1", "Apple TV" to "Apple TV 4K"),
            Triple("Office", "AppleTV6,2", "Office" to "Apple TV 4K"),
            Triple("Bedroom", "AppleTV5,3", "Bedroom" to "Apple TV HD"),
            Triple("Attic", "AppleTV3,2", "Attic" to "Apple TV"),
            Triple("Garage", null, "Garage" to "Apple TV"),
        )
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val seen = MutableStateFlow<List<AppleTvDevice>>(emptyList())
        val job = launch(Dispatchers.IO) { Discovery(app).discover().collect { seen.value = it } }
        TestTv.waitFor("the browse") { nsd.getDiscoveryListeners(Discovery.COMPANION_TYPE).orEmpty().isNotEmpty() }
        cases.forEachIndexed { i, (name, model, _) ->
            val found = NsdServiceInfo().apply {
                serviceName = name
                serviceType = Discovery.COMPANION_TYPE
                if (model != null) setAttribute("model", model)
            }
            nsd.getDiscoveryListeners(Discovery.COMPANION_TYPE).orEmpty().forEach { it.onServiceFound(found) }
            @Suppress("DEPRECATION")
            val resolved = NsdServiceInfo().apply {
                serviceName = name
                serviceType = Discovery.COMPANION_TYPE
                host = InetAddress.getLoopbackAddress()
                port = 1000 + i
            }
            nsd.getResolveListeners(resolved).orEmpty().forEach { it.onServiceResolved(resolved) }
        }
        val listed = withTimeout(10_000) { seen.first { it.size == cases.size } }
        job.cancel()
        assertEquals(cases.map { it.third }, listed.sortedBy { it.port }.map { it.name to it.model })
    }
}
