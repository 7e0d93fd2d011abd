/*
 * Builds the device dropdown menu and a two-button confirm dialog in Compose. DeviceMenu reads one
 * RemoteUiState snapshot and lists paired TVs first, then discovered TVs that are not paired, then
 * fixed action and toggle rows, all drawn by the private MenuRow. It keeps no state of its own:
 * every tap goes out through a callback, and checkmarks only mirror the state passed in.
 * AppleAlert shows a title and message above Cancel and confirm buttons inside a Dialog.
 */
package com.ixrolix.atvremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixrolix.atvremote.data.AppleTvDevice
import com.ixrolix.atvremote.data.PairedDevice
import com.ixrolix.atvremote.session.RemoteUiState
import com.ixrolix.atvremote.ui.theme.hairline
import com.ixrolix.atvremote.ui.theme.labelSecondary
import com.ixrolix.atvremote.ui.theme.menuBackground
import com.ixrolix.atvremote.ui.theme.systemBlue
import com.ixrolix.atvremote.ui.theme.systemRed

// Device menu — SwiftUI Menu idiom: checkmark column, name, optional second line.
@Composable
fun DeviceMenu(
    expanded: Boolean,
    state: RemoteUiState,
    onDismiss: () -> Unit,
    onSelect: (AppleTvDevice) -> Unit,
    onForget: (PairedDevice) -> Unit,
    onKeyboard: () -> Unit,
    onApps: () -> Unit,
    onCast: () -> Unit,
    onMore: () -> Unit,
    onSettings: () -> Unit,
    onDpadMode: (Boolean) -> Unit,
    onKbNotifications: (Boolean) -> Unit = {},
) {
    DropdownMenu(
        expanded = expanded, onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 250.dp),
        shape = RoundedCornerShape(13.dp), containerColor = menuBackground,
        shadowElevation = 24.dp,
    ) {
        // Every paired Apple TV — tap to select, hold to forget.
        val discoveredIds = state.discovered.map { it.id }.toSet()
        // A paired TV counts as reachable when either its id or its name shows up among discovered
        // devices. For example, a paired "Den" with id A is shown as connected while discovery
        // reports a "Den" with id B.
        val discoveredNames = state.discovered.map { it.name }.toSet()
        state.paired.forEach { t ->
            val reachable = t.id in discoveredIds || t.name in discoveredNames
            // A tap sends the first discovered entry that matches by id or name, so live discovery
            // data is preferred. When none matches, it falls back to t.asDevice(). A long press
            // passes the stored paired record to onForget, and the checkmark marks the entry whose
            // id equals activeId.
            MenuRow(
                title = t.name,
                subtitle = if (reachable) null else "Not Connected",
                checked = t.id == state.activeId,
                onClick = {
                    onSelect(state.discovered.firstOrNull { d -> d.id == t.id || d.name == t.name } ?: t.asDevice())
                },
                onLongClick = { onForget(t) },
            )
        }
        val pairedIds = state.paired.map { it.id }.toSet()
        val pairedNames = state.paired.map { it.name }.toSet()
        // Unpaired rows are discovered devices that match no paired id and no paired name, so a TV
        // is never listed twice. In the "Den" example the discovered entry is hidden here. These
        // rows have no long press, so there is nothing to forget from them.
        state.discovered.filter { it.id !in pairedIds && it.name !in pairedNames }.forEach { d ->
            MenuRow(
                title = d.name,
                subtitle = d.model,
                checked = false,
                onClick = { onSelect(d) },
            )
        }
        // The searching row appears only while both lists are empty. No timeout is applied here,
        // so it stays until discovery returns a device.
        if (state.paired.isEmpty() && state.discovered.isEmpty()) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(
                    Modifier.size(14.dp), color = labelSecondary, strokeWidth = 1.6.dp,
                )
                Text("Looking for Apple TVs…", color = labelSecondary, fontSize = 14.sp)
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = hairline)
        MenuRow(title = "Apps", subtitle = "Open apps on the TV", checked = false, onClick = onApps)
        MenuRow(title = "Cast to TV", subtitle = "Play a video from your phone", checked = false, onClick = onCast)
        MenuRow(title = "Keyboard", subtitle = null, checked = false, onClick = onKeyboard)
        MenuRow(title = "More Controls", subtitle = "Volume, sleep timer, shortcuts, users", checked = false, onClick = onMore)
        HorizontalDivider(thickness = 0.5.dp, color = hairline)
        // Toggle rows send the negation of the current value. The checkmark changes only after the
        // caller updates state and this menu recomposes.
        MenuRow(title = "Directional Buttons", subtitle = null, checked = state.dpadMode, onClick = { onDpadMode(!state.dpadMode) })
        // onKbNotifications defaults to an empty lambda, so this row does nothing unless the
        // caller supplies a handler.
        MenuRow(
            title = "Keyboard Notifications",
            subtitle = "Notify when a TV text field is selected",
            checked = state.kbNotifications,
            onClick = { onKbNotifications(!state.kbNotifications) },
        )
        MenuRow(title = "Settings", subtitle = null, checked = false, onClick = onSettings)
    }
}

// A menu row: a 20dp checkmark column, then the name with an optional second
// line — the SwiftUI Menu idiom.
@Composable
private fun MenuRow(title: String, subtitle: String?, checked: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    // combinedClickable receives a null onLongClick for most rows, which leaves a plain tap.
    // heightIn keeps single-line rows at least 44dp tall, so they match rows that have a subtitle.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 20dp box reserves the checkmark column even when it is unchecked, so every
        // title starts at the same x offset.
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            if (checked) {
                Icon(SfIcons.Checkmark, null, Modifier.size(14.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = Color.White, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = labelSecondary, fontSize = 12.sp)
        }
    }
}

// The app's confirm alert in the iOS alert style: 14dp radius, title +
// message, hairline divider, two equal buttons.
@Composable
fun AppleAlert(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dialog calls onDismissRequest when the user taps outside it or presses back, so those paths
    // behave exactly like Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(menuBackground),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 19.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(5.dp))
                Text(message, color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center,
                    lineHeight = 17.sp)
            }
            HorizontalDivider(thickness = 0.5.dp, color = hairline)
            // Both buttons use weight(1f), so they split the 280dp width minus the 0.5dp divider
            // equally, giving 139.75dp each.
            Row(Modifier.fillMaxWidth().height(44.dp)) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) { Text("Cancel", color = systemBlue, fontSize = 17.sp) }
                Box(Modifier.width(0.5.dp).fillMaxHeight().background(hairline))
                // The confirm button calls only onConfirm and never onDismiss. Closing the dialog
                // after confirming is left to whatever decides whether AppleAlert is composed.
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) { Text(confirmLabel, color = systemRed, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
