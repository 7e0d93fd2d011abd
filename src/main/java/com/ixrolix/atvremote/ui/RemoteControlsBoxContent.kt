/*
 * Lays out the main remote screen in a width-constrained box: a top bar with mute, a device pill
 * and menu, and power; a touch surface holding a volume pair; and a bottom row of play/pause, back
 * and home. Overlays for active casting and for a text message are drawn over it. Every input goes
 * to RemoteViewModel. The caller owns each MutableState flag; the menu writes them and the caller
 * reads them. Invoke it from a BoxWithConstraints so sizes can scale with its maxWidth and the
 * overlays can align within that box.
 */
package com.ixrolix.atvremote.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteUiState
import com.ixrolix.atvremote.ui.theme.menuBackground

/**
 * The show* flags are only ever set to true here; nothing in this class resets them, so the caller
 * must clear them when its sheets close.
 */
internal class RemoteControlsBoxContent(
    private val state: RemoteUiState,
    private val enabled: Boolean,
    private val view: View,
    private val haptics: Boolean,
    private val viewModel: RemoteViewModel,
    private val onKbNotifications: (Boolean) -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val forgetTarget: MutableState<PairedDevice?>,
    private val showKeyboard: MutableState<Boolean>,
    private val showApps: MutableState<Boolean>,
    private val showCast: MutableState<Boolean>,
    private val showMore: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Sizes scale with the available width relative to a 390dp reference layout.
        val u = boxScope.maxWidth.value / 390f
        // Scales a 390dp-reference size to the current width. At maxWidth 312dp, u is 0.8, so
        // d(44f) gives 35.2dp.
        fun d(base: Float) = (base * u).dp
        Column(
            Modifier.fillMaxSize().padding(horizontal = d(24f)),
            Arrangement.Top, Alignment.CenterHorizontally,
        ) {
            Box(Modifier.fillMaxWidth().padding(top = d(10f))) {
                // The mute button sits at the left edge, the device pill in the centre and the
                // power button at the right edge, all in one full-width Box.
                RoundButton(
                    d(44f), SfIcons.SpeakerSlash, d(21f), Modifier.align(Alignment.CenterStart),
                    enabled = enabled,
                ) { viewModel.muteToggle() }
                Box(Modifier.align(Alignment.Center)) {
                    DevicePill(state) { menuOpen.value = true }
                    // Most actions close the menu before acting. onDpadMode closes it afterwards.
                    // onForget leaves it open and only records the device in forgetTarget, so the
                    // caller can confirm the removal.
                    DeviceMenu(
                        expanded = menuOpen.value,
                        state = state,
                        onDismiss = { menuOpen.value = false },
                        onSelect = { menuOpen.value = false; viewModel.selectDevice(it) },
                        onForget = { forgetTarget.value = it },
                        onKeyboard = { menuOpen.value = false; showKeyboard.value = true },
                        onApps = { menuOpen.value = false; showApps.value = true },
                        onCast = { menuOpen.value = false; showCast.value = true },
                        onMore = { menuOpen.value = false; showMore.value = true },
                        onSettings = { menuOpen.value = false; showSettings.value = true },
                        onDpadMode = { viewModel.setDpadMode(it); menuOpen.value = false },
                        onKbNotifications = { menuOpen.value = false; onKbNotifications(it) },
                    )
                }
                RoundButton(
                    d(44f), SfIcons.Power, d(20f), Modifier.align(Alignment.CenterEnd),
                    enabled = enabled,
                ) { viewModel.powerToggle() }
            }

            Spacer(Modifier.height(d(14f)))

            // weight(1f) gives the touch surface all the height left after the fixed-size top bar,
            // spacers and bottom row. The idle hint appears only in the NoDevice phase. Gestures
            // are passed to the view model as method references.
            TouchSurface(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                corner = d(30f),
                enabled = enabled,
                dpadMode = state.dpadMode,
                idleHint = if (state.phase == Phase.NoDevice) "Choose an Apple TV above" else null,
                view = view,
                haptics = haptics,
                onTouch = viewModel::touch,
                onSwipe = viewModel::swipe,
                onClick = viewModel::tap,
                onSelect = viewModel::select,
                onDpad = viewModel::dpad,
                onDpadRelease = viewModel::dpadRelease,
            ) {
                // The volume pair is the touch surface's content, stacked and centred vertically
                // against its right edge with 12 reference units of inset.
                Column(
                    Modifier.fillMaxSize().padding(end = d(12f)),
                    Arrangement.Center, Alignment.End,
                ) {
                    // The click lambda is empty. Volume is sent only through holdDown and holdUp
                    // with VolumeUp, wired to onLongClick and onRelease. Unlike the bottom row, no
                    // haptics flag is passed here.
                    RoundButton(
                        d(44f), SfIcons.Plus, d(20f), enabled = enabled,
                        onLongClick = { viewModel.holdDown(HidCommand.VolumeUp) },
                        onRelease = { viewModel.holdUp(HidCommand.VolumeUp) },
                    ) { }
                    Spacer(Modifier.height(d(10f)))
                    // Mirrors the button above with VolumeDown.
                    RoundButton(
                        d(44f), SfIcons.Minus, d(20f), enabled = enabled,
                        onLongClick = { viewModel.holdDown(HidCommand.VolumeDown) },
                        onRelease = { viewModel.holdUp(HidCommand.VolumeDown) },
                    ) { }
                }
            }

            Spacer(Modifier.height(d(22f)))

            Row(
                Modifier.fillMaxWidth().padding(horizontal = d(30f)),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                // The bottom row passes haptics to all three buttons. Play/pause uses a plain
                // click, while back and home use the hold callbacks.
                RoundButton(
                    d(72f), SfIcons.PlayPause, d(33f), enabled = enabled, haptics = haptics,
                ) { viewModel.playPause() }

                // At 96 reference units, the back button is the largest control. It sends Menu
                // through holdDown and holdUp, and its click lambda is empty.
                RoundButton(
                    d(96f), SfIcons.ChevronBackward, d(38f), enabled = enabled, haptics = haptics,
                    onLongClick = { viewModel.holdDown(HidCommand.Menu) },
                    onRelease = { viewModel.holdUp(HidCommand.Menu) },
                ) { }

                RoundButton(
                    d(72f), SfIcons.Tv, d(31f), enabled = enabled, haptics = haptics,
                    onLongClick = { viewModel.holdDown(HidCommand.Home) },
                    onRelease = { viewModel.holdUp(HidCommand.Home) },
                ) { }
            }

            Spacer(Modifier.height(d(18f)))
        }

        // Drawn after the Column, so it appears on top of it. The bar is aligned to the top centre
        // of the outer box and pushed 70 reference units down. It shows only while state.cast is
        // non-null.
        state.cast?.let { dev ->
            NowCastingBar(
                dev, with(boxScope) { Modifier.align(Alignment.TopCenter) }.padding(top = d(70f)),
                onPlayPause = viewModel::mediaPlayPause,
                onVolume = viewModel::mediaVolume,
                onStop = viewModel::castStop,
            )
        }

        (state.castError ?: state.message)?.let { msg ->
            Box(with(boxScope) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 28.dp)) {
                // castError takes precedence over message. The toast uses fixed dp and sp sizes
                // rather than d(), so it does not scale with width.
                Text(
                    msg,
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(menuBackground)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 13.sp,
                )
            }
        }
    }
}
