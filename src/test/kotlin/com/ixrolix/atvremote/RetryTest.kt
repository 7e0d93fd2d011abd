/*
 * Drives RemoteSession's reconnect policy against a port nothing listens on. A failed host:port
 * enters failedEndpoints with its failure time. The retry delay starts at 1000 ms and doubles up
 * to 10,000 ms. A successful connect empties failedEndpoints and resets the delay. clientGen
 * serves as a count of client attempts, so an unchanged value shows no new connect was tried.
 */
package com.ixrolix.atvremote

import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryTest {
    @Test fun failedEndpointCoolsDownAndBackoffDoublesToTheCapThenResets() = runBlocking {
        val host = InetAddress.getLoopbackAddress().hostAddress!!
        // Real credentials from the TV, so the only reason a connect can fail is the closed port.
        val creds = CompanionClient(host, tv.companionPort, CoroutineScope(Dispatchers.IO))
            .run { beginPairing(); finishPairing(tv.pin) }
        // Binds an ephemeral loopback port and closes it at once, leaving a port that refuses
        // connections.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        RemoteSession.init(app)
        // Nothing has been paired in this JVM, so the session settles in NoDevice.
        waitFor("nothing paired") { state.phase == Phase.NoDevice }

        RemoteSession.target = PairedDevice("tv-1", tv.name, "Apple TV", host, closedPort, creds)
        // The Offline check directly after shows the failed attempt has finished by the time this
        // call returns.
        RemoteSession.ensureConnected()
        assertEquals(Phase.Offline, state.phase)
        val failedAt = RemoteSession.failedEndpoints.getValue("$host:$closedPort")
        val attempts = RemoteSession.clientGen
        // Within the 4 s cooldown neither a second call nor the first retry tries the port again.
        RemoteSession.ensureConnected()
        // The first retry doubles 1000 to 2000.
        waitFor("the first retry") { RemoteSession.retryDelay == 2000L }
        assertEquals(attempts, RemoteSession.clientGen)
        assertEquals(failedAt, RemoteSession.failedEndpoints["$host:$closedPort"])
        // Doubling 6000 would give 12000: the backoff is capped at 10 s.
        RemoteSession.retryDelay = 6000L
        // Up to about 6 s pass before this retry runs, which stays inside waitFor's 15 s limit.
        waitFor("the capped backoff") { RemoteSession.retryDelay == 10_000L }

        // A success clears the cooldowns and resets the backoff.
        RemoteSession.target = RemoteSession.target!!.copy(port = tv.companionPort)
        RemoteSession.ensureConnected()
        assertEquals(Phase.Connected, state.phase)
        assertEquals(1000L, RemoteSession.retryDelay)
        assertTrue(RemoteSession.failedEndpoints.isEmpty())
    }
}
