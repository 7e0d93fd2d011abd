/*
 * Exposes the app-wide remote session to the Compose screen. State is the session's own flow, and
 * most calls are handed on unchanged. Only touch does work of its own: it remembers where a
 * trackpad drag began and scales later frames by the current sensitivity before passing them on.
 */
package com.ixrolix.atvremote.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.TouchAction
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.session.RemoteSession
import com.ixrolix.atvremote.session.RemoteUiState
import kotlinx.coroutines.flow.StateFlow

/**
 * The screen's view of the app-wide RemoteSession: every member hands on to it.
 */
class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * RemoteTileService calls the same init, so either entry point can be the first to start the
     * session.
     */
    init { RemoteSession.init(application) }

    /**
     * The same flow object the tile service collects, so the screen and the tile always reflect
     * one state.
     */
    val state: StateFlow<RemoteUiState> = RemoteSession.state

    // Where the finger went down on the trackpad, in 0..1000 coordinates.
    private var downX = 0
    /**
     * Both start at 0 and change only on a Press frame, so a Hold frame before any Press would
     * scale from the top-left corner.
     */
    private var downY = 0

    fun muteToggle() = RemoteSession.muteToggle()
    fun powerToggle() = RemoteSession.powerToggle()
    fun selectDevice(device: AppleTvDevice) = RemoteSession.selectDevice(device)
    fun setDpadMode(enabled: Boolean) = RemoteSession.setDpadMode(enabled)
    /**
     * A paired hold: every holdDown needs a later holdUp for the same command.
     */
    fun holdDown(command: HidCommand) = RemoteSession.holdDown(command)
    fun holdUp(command: HidCommand) = RemoteSession.holdUp(command)
    fun playPause() = RemoteSession.playPause()

    /** A short tap on the trackpad: Select at the touch point. */
    fun tap(x: Int, y: Int) = RemoteSession.tapSelect(x, y)

    /** The D-pad centre: down on press, up on release. */
    fun select(pressed: Boolean) = if (pressed) RemoteSession.selectDown() else RemoteSession.selectUp()

    /** An arrow held on the D-pad repeats until released. */
    fun dpad(command: HidCommand) = RemoteSession.startRepeat(command)
    /**
     * Takes no command; it stops whichever arrow startRepeat began.
     */
    fun dpadRelease() = RemoteSession.stopRepeat()

    /** A swipe across the D-pad: one press of that arrow. */
    fun swipe(command: HidCommand) = RemoteSession.press(command)

    /** One trackpad frame; the sensitivity scales the movement from where the finger went down. */
    fun touch(x: Int, y: Int, action: TouchAction) {
        // The down point is stored before scaling, so the Press frame itself is sent unscaled.
        if (action == TouchAction.Press) { downX = x; downY = y }
        // Read on every frame, so a sensitivity change takes effect in the middle of a drag.
        val s = state.value.sensitivity
        // Each point is scaled by its offset from the down point. With downX = 500, x = 600 and s
        // = 1.5, the result is 500 + 100 × 1.5 = 650. The timestamp comes from System.nanoTime,
        // which is monotonic.
        RemoteSession.trackpadTouch(
            (downX + (x - downX) * s).toInt(), (downY + (y - downY) * s).toInt(), action, System.nanoTime(),
        )
    }

    fun mediaPlayPause() = RemoteSession.castPlayPause()
    /**
     * Same call as setVolumeLevel below; the casting bar and the More Controls sheet share one
     * volume path.
     */
    fun mediaVolume(level: Float) = RemoteSession.setVolumeLevel(level)
    fun castStop() = RemoteSession.stopCast()

    fun submitPin(pin: String) = RemoteSession.submitPin(pin)
    fun cancelPin() = RemoteSession.cancelPin()
    fun forget(id: String) = RemoteSession.forget(id)
    fun submitCastPin(pin: String) = RemoteSession.submitCastPin(pin)
    fun cancelCastPin() = RemoteSession.cancelCastPin()
    fun sendLiveText(text: String) = RemoteSession.sendLiveText(text)
    fun flushText(text: String) = RemoteSession.flushText(text)
    fun onForeground() = RemoteSession.onForeground()
    fun onBackground() = RemoteSession.onBackground()
    fun clearMessage() = RemoteSession.clearMessage()
    fun clearCastError() = RemoteSession.clearCastError()

    // The sheets' calls.
    fun refreshApps() = RemoteSession.refreshApps()
    fun launchApp(bundleId: String) = RemoteSession.launchApp(bundleId)
    fun toggleFavorite(bundleId: String) = RemoteSession.toggleFavorite(bundleId)
    fun castLocalMedia(uri: Uri) = RemoteSession.castLocalMedia(uri)
    fun castUrl(url: String) = RemoteSession.castUrl(url)
    /**
     * The position is in the same units as the scrubber's value in CastSheet, which runs from 0 to
     * the cast's duration.
     */
    fun castScrub(position: Double) = RemoteSession.castScrub(position)
    fun refreshVolume() = RemoteSession.refreshVolume()
    fun setVolumeLevel(level: Float) = RemoteSession.setVolumeLevel(level)
    fun setSleepTimer(minutes: Int?) = RemoteSession.setSleepTimer(minutes)
    fun skipForward() = RemoteSession.skipForward()
    fun skipBackward() = RemoteSession.skipBackward()
    fun appSwitcher() = RemoteSession.appSwitcher()
    fun controlCenter() = RemoteSession.controlCenter()
    fun refreshUsers() = RemoteSession.refreshUsers()
    fun switchUser(accountId: String) = RemoteSession.switchUser(accountId)
    fun setSensitivity(value: Float) = RemoteSession.setSensitivity(value)
    fun setHaptics(enabled: Boolean) = RemoteSession.setHaptics(enabled)
    fun setKeepAwake(enabled: Boolean) = RemoteSession.setKeepAwake(enabled)
}
