/*
 * Compose controls for the remote screen: a round icon button, the device pill, the touch surface
 * with its trackpad and D-pad modes, the now-casting bar and a sheet grabber. Gesture handlers are
 * keyed only on values that should restart them, such as enabled and the mode. They read callbacks
 * and the haptics flag through rememberUpdatedState, so a recomposition with new lambdas does not
 * break a touch in progress. Trackpad positions are normalised to 0..1000 on each axis before they
 * leave this code. Haptic feedback goes through the host View and only fires when the caller's
 * haptics flag is set.
 */
package com.ixrolix.atvremote.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.companion.TouchAction
import com.ixrolix.atvremote.session.CastState
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteUiState
import com.ixrolix.atvremote.ui.theme.buttonFill
import com.ixrolix.atvremote.ui.theme.labelSecondary
import com.ixrolix.atvremote.ui.theme.menuBackground
import com.ixrolix.atvremote.ui.theme.secondarySystemBackground
import com.ixrolix.atvremote.ui.theme.systemBlue
import com.ixrolix.atvremote.ui.theme.systemRed
import kotlin.math.abs

// The spoken name of each icon-only button, taken from its glyph.
private fun describe(icon: ImageVector): String = when (icon) {
    // Only these glyphs get a hand-written label; any other icon is announced by the vector's own
    // name, so a new icon-only button may need an entry here.
    SfIcons.SpeakerSlash -> "Mute"
    SfIcons.Power -> "Power"
    SfIcons.Plus -> "Volume Up"
    SfIcons.Minus -> "Volume Down"
    SfIcons.PlayPause -> "Play/Pause"
    SfIcons.ChevronBackward -> "Back"
    SfIcons.Tv -> "TV"
    else -> icon.name
}

/**
 * A round icon button. With onLongClick or onRelease the press itself is a hold: onLongClick at
 * touch down, onRelease at touch up or cancel, and onClick is not called. Without them a tap calls
 * onClick.
 */
@Composable
fun RoundButton(
    size: Dp,
    icon: ImageVector,
    iconSize: Dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    haptics: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The host View is used only for performHapticFeedback.
    val view = LocalView.current
    // The pointerInput block below restarts only when enabled changes, so it reads these delegates
    // to reach the callbacks from the latest composition.
    val down by rememberUpdatedState(onLongClick)
    val up by rememberUpdatedState(onRelease)
    val hapticsOn by rememberUpdatedState(haptics)
    // clip comes before background so that the fill is round. A disabled button is drawn at 40%
    // opacity. The semantics label stands in for the Icon, which has no description of its own.
    val base = modifier
        .size(size)
        .clip(CircleShape)
        .background(buttonFill)
        .alpha(if (enabled) 1f else 0.4f)
        .semantics { contentDescription = describe(icon) }
    // A hold callback switches the button to press-and-release handling, and onClick is then never
    // called.
    val input = if (onLongClick != null || onRelease != null) {
        base.pointerInput(enabled) {
            // When disabled, the handler installs nothing. Because enabled is the key, the block
            // restarts when enabled changes.
            if (!enabled) return@pointerInput
            // tryAwaitRelease returns on lift or cancel and its result is ignored, so every
            // onLongClick is followed by onRelease even when the gesture is cancelled.
            detectTapGestures(onPress = {
                if (hapticsOn) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                down?.invoke()
                tryAwaitRelease()
                up?.invoke()
            })
        }
    } else {
        // clickable is rebuilt on each recomposition, so it can read haptics and onClick directly.
        // enabled = false makes it ignore taps.
        base.clickable(enabled = enabled) {
            if (haptics) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }
    }
    Box(input, contentAlignment = Alignment.Center) {
        // No description here; the Box's semantics already names the button.
        Icon(icon, null, Modifier.size(iconSize), tint = Color.White)
    }
}

/** The active TV's name (or a prompt to choose one) over its connection phase. */
@Composable
fun DevicePill(state: RemoteUiState, onClick: () -> Unit) {
    Column(
        Modifier
            .widthIn(max = 200.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(buttonFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets the name shrink and ellipsize inside the 200 dp cap
            // while the chevron stays visible. A short name keeps its natural width.
            Text(
                state.activeName ?: "Choose Apple TV", color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(4.dp))
            Icon(SfIcons.ChevronDown, null, Modifier.size(12.dp), tint = Color.White)
        }
        Text(
            when (state.phase) {
                Phase.NoDevice -> "No Apple TV"
                Phase.Connecting -> "Connecting…"
                Phase.Connected -> "Connected"
                Phase.Offline -> "Offline"
            },
            color = labelSecondary, fontSize = 11.sp,
        )
    }
}

/**
 * The touch area. Trackpad mode streams a drag as Press/Hold/Release frames in 0..1000
 * coordinates and a short tap as onClick; D-pad mode draws four arrows and a centre (an arrow
 * held = onDpad/onDpadRelease, centre = onSelect down/up, a swipe elsewhere = onSwipe).
 */
@Composable
fun TouchSurface(
    modifier: Modifier,
    corner: Dp,
    enabled: Boolean,
    dpadMode: Boolean,
    idleHint: String?,
    view: View,
    haptics: Boolean,
    onTouch: (Int, Int, TouchAction) -> Unit,
    onSwipe: (HidCommand) -> Unit,
    onClick: (Int, Int) -> Unit,
    onSelect: (Boolean) -> Unit,
    onDpad: (HidCommand) -> Unit,
    onDpadRelease: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // As in RoundButton, the gesture loop is keyed on enabled and dpadMode only. Switching mode
    // restarts it, and a new lambda does not.
    val touch by rememberUpdatedState(onTouch)
    val click by rememberUpdatedState(onClick)
    val swipe by rememberUpdatedState(onSwipe)
    val hapticsOn by rememberUpdatedState(haptics)
    // Shared with the D-pad arrows and the centre through ::buzz, so every touch obeys the same
    // haptics flag.
    fun buzz() { if (hapticsOn) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(corner))
            .background(secondarySystemBackground)
            .semantics { contentDescription = "Touch Surface" }
            .pointerInput(enabled, dpadMode) {
                if (!enabled) return@pointerInput
                // Each pass of awaitEachGesture handles one finger-down to finger-up sequence.
                awaitEachGesture {
                    // awaitFirstDown skips downs that are already consumed. Because the arrows and
                    // centre use detectTapGestures, which consumes its down, a press that starts
                    // on them is never treated as a surface swipe.
                    val first = awaitFirstDown()
                    val start = first.position
                    // Maps pixels to 0..1000. For example, x = 135 on a 540 px wide surface gives
                    // 250. Coercion keeps a finger dragged past the edge at 0 or 1000.
                    fun cx(p: Offset) = (p.x / size.width * 1000).toInt().coerceIn(0, 1000)
                    fun cy(p: Offset) = (p.y / size.height * 1000).toInt().coerceIn(0, 1000)
                    var last = start
                    var lastTime = first.uptimeMillis
                    var moved = false
                    while (true) {
                        // Only the first finger is followed. If its change is missing from an
                        // event, the gesture ends as though it had lifted.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == first.id } ?: break
                        last = change.position
                        lastTime = change.uptimeMillis
                        // last and lastTime are updated before this check, so they hold the lift
                        // position and time used after the loop.
                        if (!change.pressed) break
                        // Movement counts only past the platform touch slop. On the first
                        // crossing, trackpad mode sends Press at the down point, not the current
                        // one, so the drag starts where the finger first landed.
                        if (!moved && (last - start).getDistance() > viewConfiguration.touchSlop) {
                            moved = true
                            if (!dpadMode) touch(cx(start), cy(start), TouchAction.Press)
                        }
                        if (moved) {
                            // Once the finger is moving, its changes are consumed so that other
                            // handlers treat them as used.
                            change.consume()
                            // Hold is sent on every event from the slop crossing on, so Press and
                            // the first Hold go out in the same event.
                            if (!dpadMode) touch(cx(last), cy(last), TouchAction.Hold)
                        }
                    }
                    // The total displacement from down to lift decides the swipe direction.
                    val d = last - start
                    // In trackpad mode, a drag always ends with Release. A press that never moved
                    // sends a click only if it was shorter than the long-press timeout. A longer
                    // still press sends nothing.
                    if (!dpadMode) {
                        if (moved) {
                            touch(cx(last), cy(last), TouchAction.Release)
                        } else if (lastTime - first.uptimeMillis < viewConfiguration.longPressTimeoutMillis) {
                            buzz(); click(cx(start), cy(start))
                        }
                    } else if (moved) {
                        // The larger axis wins and a tie counts as vertical. Screen y grows
                        // downward, so d = (30, -80) gives Up.
                        buzz()
                        swipe(
                            if (abs(d.x) > abs(d.y)) {
                                if (d.x > 0) HidCommand.Right else HidCommand.Left
                            } else {
                                if (d.y > 0) HidCommand.Down else HidCommand.Up
                            },
                        )
                    }
                }
            },
    ) {
        // In D-pad mode, a press that never moved sends nothing from the surface itself; taps
        // belong to the arrows and the centre.
        if (dpadMode) {
            // The cross takes 60% of the shorter side, leaving room for the volume buttons.
            val cross = minOf(maxWidth, maxHeight) * 0.6f
            // The cross is a 3×3 grid of arrow-sized cells. With a 300 dp shorter side, the cross
            // is 180 dp and each arrow and the centre are 60 dp.
            val arrow = cross / 3
            Box(Modifier.size(cross).align(Alignment.Center)) {
                DpadArrow(SfIcons.ChevronUpThin, "Up", HidCommand.Up, arrow, Modifier.align(Alignment.TopCenter), enabled, ::buzz, onDpad, onDpadRelease)
                DpadArrow(SfIcons.ChevronDown, "Down", HidCommand.Down, arrow, Modifier.align(Alignment.BottomCenter), enabled, ::buzz, onDpad, onDpadRelease)
                DpadArrow(SfIcons.ChevronBackward, "Left", HidCommand.Left, arrow, Modifier.align(Alignment.CenterStart), enabled, ::buzz, onDpad, onDpadRelease)
                DpadArrow(SfIcons.ChevronForward, "Right", HidCommand.Right, arrow, Modifier.align(Alignment.CenterEnd), enabled, ::buzz, onDpad, onDpadRelease)
                // Read through a delegate because the centre's pointerInput restarts only when
                // enabled changes.
                val select by rememberUpdatedState(onSelect)
                Box(
                    Modifier
                        .size(arrow)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(buttonFill)
                        .semantics { contentDescription = "Select" }
                        .pointerInput(enabled) {
                            if (!enabled) return@pointerInput
                            // select(true) on touch and select(false) after lift or cancel, so
                            // every down is matched by an up.
                            detectTapGestures(onPress = {
                                buzz(); select(true)
                                tryAwaitRelease()
                                select(false)
                            })
                        },
                )
            }
        }
        // A null hint draws nothing. The hint sits over the bottom of the surface in either mode.
        if (idleHint != null) {
            Text(
                idleHint, Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = labelSecondary, fontSize = 15.sp,
            )
        }
        // Caller content is drawn last, on top of the cross and the hint.
        content()
    }
}

// One D-pad arrow: held, it repeats through onDpad until onDpadRelease.
@Composable
private fun DpadArrow(
    icon: ImageVector,
    label: String,
    command: HidCommand,
    size: Dp,
    modifier: Modifier,
    enabled: Boolean,
    buzz: () -> Unit,
    onDpad: (HidCommand) -> Unit,
    onDpadRelease: () -> Unit,
) {
    // Delegates keep the pointerInput below, keyed only on enabled, calling the latest callbacks.
    val press by rememberUpdatedState(onDpad)
    val release by rememberUpdatedState(onDpadRelease)
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .semantics { contentDescription = label }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // The release callback runs after lift or cancel alike, so a started press never
                // stays active.
                detectTapGestures(onPress = {
                    buzz(); press(command)
                    tryAwaitRelease()
                    release()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is half the arrow's size, centred in its circular hit area.
        Icon(icon, null, Modifier.size(size * 0.5f), tint = Color.White)
    }
}

/** The running cast: title (a spinner while connecting), play/pause, stop and a volume slider. */
@Composable
fun NowCastingBar(
    cast: CastState,
    modifier: Modifier,
    onPlayPause: () -> Unit,
    onVolume: (Float) -> Unit,
    onStop: () -> Unit,
) {
    // The cast state holds no volume, so the slider starts mid-way.
    var volume by remember { mutableFloatStateOf(0.5f) }
    // The outer padding insets the bar from the screen edge, and the inner padding spaces the
    // content inside the rounded background.
    Column(
        modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(menuBackground)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner shows only while the cast is connecting and is then removed, shifting
            // the title left.
            if (cast.connecting) {
                CircularProgressIndicator(Modifier.size(14.dp), color = labelSecondary, strokeWidth = 1.6.dp)
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text("Now Casting", color = labelSecondary, fontSize = 11.sp)
                Text(
                    cast.title, color = Color.White, fontSize = 15.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The glyph is always PlayPause; only the spoken label follows cast.playing.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(buttonFill)
                    .clickable(onClick = onPlayPause)
                    .semantics { contentDescription = if (cast.playing) "Pause Cast" else "Play Cast" },
                contentAlignment = Alignment.Center,
            ) { Icon(SfIcons.PlayPause, null, Modifier.size(18.dp), tint = Color.White) }
            Spacer(Modifier.width(8.dp))
            Text(
                "Stop",
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onStop)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = systemRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // The slider uses the default 0..1 range and sends every change straight to onVolume.
        // Because the level is kept only in this composition, it returns to 0.5 whenever the bar
        // is composed again.
        Slider(
            value = volume,
            onValueChange = { volume = it; onVolume(it) },
            modifier = Modifier.height(28.dp).semantics { contentDescription = "Cast Volume" },
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = systemBlue),
        )
    }
}

/** The small grey grabber at the top of a sheet. */
@Composable
fun KeyboardSheetHandle() {
    // Used as the drag handle of every sheet in Sheets.kt.
    Box(
        Modifier
            .padding(top = 8.dp, bottom = 6.dp)
            .size(36.dp, 5.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(labelSecondary),
    )
}
