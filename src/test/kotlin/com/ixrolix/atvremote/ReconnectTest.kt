/*
 * Checks three things: a pairing saved before RemoteSession starts is used to connect without a
 * PIN, the session recovers by itself after the TV drops the link, and credentials the TV no
 * longer holds are rejected. The pairing is made with a bare CompanionClient and written through
 * RemoteRepository, so init finds it in storage.
 */
package com.ixrolix.atvremote

import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.state
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.PairingException
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test fun savedPairingConnectsByPairVerifyAndComesBackAfterADrop() {
        // The pairing a past run left: made and saved before this JVM's session first starts.
        val host = InetAddress.getLoopbackAddress().hostAddress!!
        // beginPairing and finishPairing with the PIN yield credentials that are both saved for
        // the session and kept for the last check.
        val creds = runBlocking {
            val pc = CompanionClient(host, tv.companionPort, CoroutineScope(Dispatchers.IO))
            pc.beginPairing()
            pc.finishPairing(tv.pin).also {
                RemoteRepository(app).save(PairedDevice("tv-1", tv.name, "Apple TV", host, tv.companionPort, it))
            }
        }
        // Started only now, so the session sees the saved device on its first load.
        RemoteSession.init(app)
        // An activeId of tv-1 shows that the saved entry was the one chosen.
        waitFor("Connected by pair-verify") { state.phase == Phase.Connected && state.activeId == "tv-1" }

        tv.dropLink()
        // The session must pass through Offline and then reconnect with no action from the test.
        waitFor("Offline") { state.phase == Phase.Offline }
        waitFor("Connected again") { state.phase == Phase.Connected }

        // A pairing the TV has revoked fails pair-verify.
        tv.pairings.clear()
        // connect with the saved credentials runs pair-verify, which the TV refuses once its
        // pairing list is empty.
        assertThrows(PairingException::class.java) {
            runBlocking { CompanionClient(host, tv.companionPort, CoroutineScope(Dispatchers.IO)).connect(creds) }
        }
    }
}
