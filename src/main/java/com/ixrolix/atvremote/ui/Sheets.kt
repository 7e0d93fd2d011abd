/*
 * Bottom sheets opened from the remote screen: apps, casting, more controls and settings. Each
 * sheet reads a RemoteUiState snapshot and sends every action through RemoteViewModel. Data that
 * must come from the TV, such as apps, volume and users, is requested in a LaunchedEffect when the
 * sheet opens, and results arrive through the state. Local UI state, such as a typed URL or a
 * slider being dragged, lives in the composition and is lost when the sheet closes.
 */
package com.ixrolix.atvremote.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrolix.atvremote.session.RemoteUiState
import com.ixrolix.atvremote.ui.theme.buttonFill
import com.ixrolix.atvremote.ui.theme.hairline
import com.ixrolix.atvremote.ui.theme.labelSecondary
import com.ixrolix.atvremote.ui.theme.secondarySystemBackground
import com.ixrolix.atvremote.ui.theme.systemBlue
import com.ixrolix.atvremote.ui.theme.systemRed
import com.ixrolix.atvremote.ui.theme.tertiarySystemFill
import kotlinx.coroutines.delay

// The frame the four sheets share: KeyboardSheet's sheet with a title and a scrolling column.
@Composable
private fun Sheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A fresh sheet state is remembered per call site, so each sheet starts in its default
    // position.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = secondarySystemBackground,
        dragHandle = { KeyboardSheetHandle() },
    ) {
        // imePadding comes before verticalScroll so the scroll area ends above the keyboard and
        // fields such as the URL box can still be reached. spacedBy puts 10 dp between every
        // child, the title included.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                title, Modifier.align(Alignment.CenterHorizontally), color = Color.White,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            content()
        }
    }
}

// A section heading in the secondary label colour.
@Composable
private fun Heading(text: String) {
    // The top padding adds to the column's 10 dp spacing, separating sections.
    Text(text, Modifier.padding(top = 6.dp), color = labelSecondary, fontSize = 13.sp)
}

// A filled capsule button; the label is what taps find it by.
@Composable
private fun PillButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fill: Color = buttonFill,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the press ripple stays inside the rounded shape.
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/**
 * A getter rather than a value, because SliderDefaults.colors must be called from composition.
 */
private val sliderColors @Composable get() =
    SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = systemBlue, inactiveTrackColor = buttonFill)

// Seconds as m:ss.
private fun clock(seconds: Double): String {
    // Fractions are dropped and minutes do not roll into hours: 125.7 gives "2:05" and 3725 gives
    // "62:05".
    val s = seconds.toLong()
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * The TV's apps: a tap launches one and closes the sheet, a long press marks or unmarks it as a
 * favorite. The list is fetched on first open.
 */
@Composable
fun AppsSheet(state: RemoteUiState, viewModel: RemoteViewModel, onDismiss: () -> Unit) {
    // Runs once each time the sheet enters composition. The list stays in state, so opening the
    // sheet again does not fetch it again once it has loaded.
    LaunchedEffect(Unit) { if (!state.appsLoaded) viewModel.refreshApps() }
    Sheet("Apps", onDismiss) {
        // The spinner shows only before the first load. An empty result after loading shows "No
        // apps", and the rows below come from whatever list the state holds.
        if (!state.appsLoaded) {
            CircularProgressIndicator(
                Modifier.size(22.dp).align(Alignment.CenterHorizontally),
                color = labelSecondary, strokeWidth = 2.dp,
            )
        } else if (state.apps.isEmpty()) {
            Text("No apps", color = labelSecondary, fontSize = 15.sp)
        }
        state.apps.forEach { app ->
            val favorite = app.bundleId in state.favorites
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .combinedClickable(
                        onClick = { viewModel.launchApp(app.bundleId); onDismiss() },
                        onLongClick = { viewModel.toggleFavorite(app.bundleId) },
                    )
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(app.name, Modifier.weight(1f), color = Color.White, fontSize = 17.sp)
                if (favorite) Text("★", color = Color(0xFFFFD60A), fontSize = 17.sp)
            }
        }
        Text("Touch and hold an app to mark it as a favorite.", color = labelSecondary, fontSize = 12.sp)
    }
}

/**
 * Casts a video from the phone (system picker) or a URL, and while a cast runs shows its
 * position with a scrubber.
 */
@Composable
fun CastSheet(state: RemoteUiState, viewModel: RemoteViewModel, onDismiss: () -> Unit) {
    // GetContent returns null when the picker is cancelled, and nothing is cast then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.castLocalMedia(uri)
    }
    // Held only while the sheet is open; the typed URL is gone the next time it opens.
    var url by remember { mutableStateOf("") }
    Sheet("Cast to TV", onDismiss) {
        PillButton("Choose a video", Modifier.fillMaxWidth()) { picker.launch("video/*") }
        Heading("Video URL")
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.weight(1f).semantics { contentDescription = "Video URL" },
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                cursorBrush = SolidColor(systemBlue),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(tertiarySystemFill)
                            .padding(12.dp),
                    ) {
                        if (url.isEmpty()) Text("https://…", color = labelSecondary, fontSize = 17.sp)
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(10.dp))
            // A blank field does nothing. Otherwise surrounding spaces are trimmed before casting.
            PillButton("Play", fill = systemBlue) { if (url.isNotBlank()) viewModel.castUrl(url.trim()) }
        }
        // The playback section appears only while a cast exists and disappears when it ends.
        state.cast?.let { cast ->
            HorizontalDivider(thickness = 0.5.dp, color = hairline)
            Text(cast.title, color = Color.White, fontSize = 17.sp)
            Text(
                if (cast.connecting) "Connecting…" else "${clock(cast.position)} / ${clock(cast.duration)}",
                color = labelSecondary, fontSize = 13.sp,
            )
            // The thumb follows the finger; the TV seeks once it is let go.
            var drag by remember { mutableStateOf<Float?>(null) }
            // No scrubber is drawn until the duration is above zero, since a 0..0 range has
            // nothing to seek through.
            if (cast.duration > 0) {
                Slider(
                    value = drag ?: cast.position.toFloat(),
                    onValueChange = { drag = it },
                    onValueChangeFinished = { drag?.let { viewModel.castScrub(it.toDouble()) }; drag = null },
                    valueRange = 0f..cast.duration.toFloat(),
                    modifier = Modifier.semantics { contentDescription = "Position" },
                    colors = sliderColors,
                )
            }
        }
        // Cast errors show here until the state clears them.
        state.castError?.let { Text(it, color = systemRed, fontSize = 13.sp) }
    }
}

/**
 * TV volume, sleep timer, 10-second skips, the App Switcher and Control Center, and the TV's
 * users. Volume and users are fetched on open.
 */
@Composable
fun MoreControlsSheet(state: RemoteUiState, viewModel: RemoteViewModel, onDismiss: () -> Unit) {
    // Volume and users are refreshed on every opening, unlike the app list.
    LaunchedEffect(Unit) { viewModel.refreshVolume(); viewModel.refreshUsers() }
    // The clock for the sleep timer's time left ticks only while a timer is set.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.sleepTimerEndAt) {
        // The effect restarts when the end time changes. With no timer, the loop does not run and
        // the clock stops. While a timer is set, it ticks once a second until the key changes and
        // cancels it.
        while (state.sleepTimerEndAt != null) { now = System.currentTimeMillis(); delay(1000) }
    }
    // Reset whenever the TV reports a new volume. An unknown volume shows as 0.
    var volume by remember(state.volume) { mutableFloatStateOf(state.volume ?: 0f) }
    Sheet("More Controls", onDismiss) {
        Heading("Volume")
        Slider(
            value = volume,
            onValueChange = { volume = it; viewModel.setVolumeLevel(it) },
            modifier = Modifier.semantics { contentDescription = "Volume" },
            colors = sliderColors,
        )

        Heading(
            state.sleepTimerEndAt?.let { end ->
                "Sleep Timer — ${((end - now + 59_999) / 60_000).coerceAtLeast(0)} min left"
            } ?: "Sleep Timer — Off",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Off", Modifier.weight(1f)) { viewModel.setSleepTimer(null) }
            // The timer lengths offered, in minutes; Off sends null.
            listOf(15, 30, 60).forEach { m ->
                PillButton("$m min", Modifier.weight(1f)) { viewModel.setSleepTimer(m) }
            }
        }

        Heading("Shortcuts")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("−10 s", Modifier.weight(1f), SfIcons.SkipBack10) { viewModel.skipBackward() }
            PillButton("+10 s", Modifier.weight(1f), SfIcons.SkipForward10) { viewModel.skipForward() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("App Switcher", Modifier.weight(1f)) { viewModel.appSwitcher() }
            PillButton("Control Center", Modifier.weight(1f)) { viewModel.controlCenter() }
        }

        Heading("Users")
        // An empty list shows "No users" instead of the rows.
        if (state.users.isEmpty()) Text("No users", color = labelSecondary, fontSize = 15.sp)
        state.users.forEach { user ->
            Text(
                user.name,
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { viewModel.switchUser(user.id) }
                    .padding(horizontal = 8.dp, vertical = 11.dp),
                color = Color.White, fontSize = 17.sp,
            )
        }
    }
}

/** Trackpad sensitivity, haptics and keep-screen-on; each persists through RemoteSession. */
@Composable
fun SettingsSheet(state: RemoteUiState, viewModel: RemoteViewModel, onDismiss: () -> Unit) {
    // The slider moves freely; the value is stored once it is let go.
    var sensitivity by remember(state.sensitivity) { mutableFloatStateOf(state.sensitivity) }
    Sheet("Settings", onDismiss) {
        // One decimal place, so 1.5 shows as "1.5×".
        Heading("Trackpad Sensitivity — ${"%.1f".format(sensitivity)}×")
        Slider(
            value = sensitivity,
            onValueChange = { sensitivity = it },
            onValueChangeFinished = { viewModel.setSensitivity(sensitivity) },
            valueRange = 0.5f..2f,
            modifier = Modifier.semantics { contentDescription = "Trackpad Sensitivity" },
            colors = sliderColors,
        )
        // These switches have no local copy; they show state.haptics and state.keepAwake, so they
        // change only when the state does.
        SettingSwitch("Haptics", state.haptics, viewModel::setHaptics)
        SettingSwitch("Keep Screen On", state.keepAwake, viewModel::setKeepAwake)
    }
}

// A labelled switch; the whole row toggles it.
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 17.sp)
        Switch(
            checked = checked, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = systemBlue, checkedThumbColor = Color.White),
        )
    }
}
