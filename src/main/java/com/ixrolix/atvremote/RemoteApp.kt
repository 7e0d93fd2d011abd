/*
 * Collects the view model's state and draws the remote screen from it, keeping the open-or-closed
 * flags for the menu, each sheet and the forget alert as local state. Those flags are passed down
 * as MutableState objects, so the controls can open an overlay by setting one, and each overlay
 * below clears its own flag when it closes. Side effects link the view to the view model:
 * screen-on follows keepAwake, lifecycle start and stop call onForeground and onBackground, and
 * short-lived messages are cleared on a timer.
 */
package com.ixrolix.atvremote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LifecycleStartEffect
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.ui.AppleAlert
import com.ixrolix.atvremote.ui.AppsSheet
import com.ixrolix.atvremote.ui.CastSheet
import com.ixrolix.atvremote.ui.KeyboardSheet
import com.ixrolix.atvremote.ui.MoreControlsSheet
import com.ixrolix.atvremote.ui.PinDialog
import com.ixrolix.atvremote.ui.RemoteControlsBoxContent
import com.ixrolix.atvremote.ui.RemoteViewModel
import com.ixrolix.atvremote.ui.SettingsSheet
import kotlinx.coroutines.delay

/**
 * The remote screen: the controls, and the menu, sheets and dialogs they open. MainActivity's
 * request flags open the keyboard or the apps sheet and are reported consumed at once.
 */
@Composable
fun RemoteApp(
    viewModel: RemoteViewModel,
    openKeyboardRequest: Boolean,
    onKeyboardRequestConsumed: () -> Unit,
    openAppsRequest: Boolean,
    onAppsRequestConsumed: () -> Unit,
    onKbNotificationsToggled: (Boolean) -> Unit,
) {
    // Every new state emission recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    val view = LocalView.current
    // remember keeps these flags across recompositions but not across a configuration change, so
    // open overlays close when the activity is recreated.
    val menuOpen = remember { mutableStateOf(false) }
    // While this holds a device, the forget confirmation for that device is shown.
    val forgetTarget = remember { mutableStateOf<PairedDevice?>(null) }
    val showKeyboard = remember { mutableStateOf(false) }
    val showApps = remember { mutableStateOf(false) }
    val showCast = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }

    // The effect reruns only when the flag's value changes, so a request that stays true does not
    // reopen the sheet after the user closes it; only a true value acts.
    LaunchedEffect(openKeyboardRequest) {
        if (openKeyboardRequest) { showKeyboard.value = true; onKeyboardRequestConsumed() }
    }
    LaunchedEffect(openAppsRequest) {
        if (openAppsRequest) { showApps.value = true; onAppsRequestConsumed() }
    }
    // When keepAwake changes, the old effect disposes (clearing keepScreenOn) before the new one
    // applies the new value, and leaving the screen always clears it.
    DisposableEffect(state.keepAwake) {
        view.keepScreenOn = state.keepAwake
        onDispose { view.keepScreenOn = false }
    }
    // onForeground runs at each lifecycle start; onBackground runs at stop or when this leaves
    // composition, so every onForeground gets a matching onBackground.
    LifecycleStartEffect(Unit) {
        viewModel.onForeground()
        onStopOrDispose { viewModel.onBackground() }
    }
    // A message or cast error goes away a few seconds after it shows.
    LaunchedEffect(state.message) {
        // A new message cancels the running delay and starts a fresh 3-second wait; clearing to
        // null reruns the effect, which then does nothing.
        if (state.message != null) { delay(3000); viewModel.clearMessage() }
    }
    // Same rule as the message, with a 4-second wait.
    LaunchedEffect(state.castError) {
        if (state.castError != null) { delay(4000); viewModel.clearCastError() }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
        // The result is a function applied to this box's constraints scope through the trailing
        // (this).
        RemoteControlsBoxContent(
            state = state,
            enabled = state.phase == Phase.Connected,
            view = view,
            haptics = state.haptics,
            viewModel = viewModel,
            onKbNotifications = onKbNotificationsToggled,
            menuOpen = menuOpen,
            forgetTarget = forgetTarget,
            showKeyboard = showKeyboard,
            showApps = showApps,
            showCast = showCast,
            showMore = showMore,
            showSettings = showSettings,
        )(this)
    }

    if (showKeyboard.value) {
        // Live edits are sent as they happen; Done flushes the final text and then closes, while a
        // plain dismiss closes without flushing.
        KeyboardSheet(
            onTextChange = viewModel::sendLiveText,
            onDone = { viewModel.flushText(it); showKeyboard.value = false },
            onDismiss = { showKeyboard.value = false },
        )
    }
    // Shown for as long as the state holds a pairing device; the pairing flag goes in the third
    // slot.
    state.pinDevice?.let { device ->
        PinDialog(device.name, state.pinError, state.pairing, viewModel::submitPin, viewModel::cancelPin)
    }
    // The cast PIN prompt reuses the same dialog but always passes false in that slot.
    state.castPinDevice?.let { name ->
        PinDialog(name, state.castPinError, false, viewModel::submitCastPin, viewModel::cancelCastPin)
    }
    // Confirm forgets by id and then clears the target; dismiss only clears it, so the device
    // stays paired.
    forgetTarget.value?.let { device ->
        AppleAlert(
            title = "Forget \u201c${device.name}\u201d?",
            message = "You will need to pair with this Apple TV again to control it.",
            confirmLabel = "Forget",
            onConfirm = { viewModel.forget(device.id); forgetTarget.value = null },
            onDismiss = { forgetTarget.value = null },
        )
    }
    // Each sheet's trailing lambda clears its flag, which is how it closes.
    if (showApps.value) AppsSheet(state, viewModel) { showApps.value = false }
    if (showCast.value) CastSheet(state, viewModel) { showCast.value = false }
    if (showMore.value) MoreControlsSheet(state, viewModel) { showMore.value = false }
    if (showSettings.value) SettingsSheet(state, viewModel) { showSettings.value = false }
}
