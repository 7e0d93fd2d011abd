/*
 * Shared helpers for the Robolectric tests: one TV server per test JVM, the application context,
 * the current session state, and polling that keeps the main looper running. discover and connect
 * go through RemoteSession's own calls. connect returns early when already Connected, so tests in
 * one class can call it repeatedly.
 */
package com.ixrolix.atvremote

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import com.ixrolix.atvremote.stubs.AppleTvStandIn
import com.ixrolix.atvremote.stubs.StandInDiscovery
import org.robolectric.Shadows.shadowOf

/**
 * The Apple TV stand-in that a test class talks to, and the waits the tests share. RemoteSession is
 * app-wide, and surefire gives each test class its own JVM, so one stand-in serves a whole class.
 */
object TestTv {
    /**
     * Created on first use and kept for the JVM; its PIN is what connect and the PIN dialogs
     * submit.
     */
    val tv: AppleTvStandIn by lazy { AppleTvStandIn(pin = "1234") }
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the latest StateFlow value rather than a snapshot taken once.
     */
    val state get() = RemoteSession.state.value

    /** Runs the main looper until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // check throws IllegalStateException naming [what] once the deadline passes while cond
            // is still false.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs the tasks posted to the main looper, which Robolectric does not run on its own
            // while the test thread is busy, then sleeps 20 ms so background threads get time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Announces the stand-in to the app's discovery and waits until the session lists it. */
    fun discover() {
        RemoteSession.init(app)
        StandInDiscovery.announce(app, tv)
        // Matched by port, since that identifies this TV among the discovered entries.
        waitFor("discovery") { state.discovered.any { it.port == tv.companionPort } }
    }

    /** Pairs with the stand-in through the session's own calls, as the PIN dialog does, and waits for Connected. */
    fun connect() {
        RemoteSession.init(app)
        // Lets a second call in the same JVM skip pairing.
        if (state.phase == Phase.Connected) return
        discover()
        // Selecting an unpaired TV opens the PIN prompt, which shows as pinDevice becoming
        // non-null.
        RemoteSession.selectDevice(state.discovered.first { it.port == tv.companionPort })
        waitFor("the PIN prompt") { state.pinDevice != null }
        RemoteSession.submitPin(tv.pin)
        waitFor("Connected") { state.phase == Phase.Connected }
    }
}
