/*
 * Shows a modal passcode prompt for a named device, where a text field holds the digits and its
 * decoration draws them as four boxes. Edits are filtered to at most four digits, and reaching the
 * fourth digit calls onSubmit at once, with no confirm button. The caller owns the error and
 * loading flags and passes them back in: loading disables input and shows a spinner, and error
 * outlines every box in red and shows a message. Dismissing the dialog and tapping Cancel both
 * call onCancel, and a delayed effect moves keyboard focus into the field after the dialog
 * appears.
 */
package com.ixrolix.atvremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixrolix.atvremote.ui.theme.hairline
import com.ixrolix.atvremote.ui.theme.labelSecondary
import com.ixrolix.atvremote.ui.theme.menuBackground
import com.ixrolix.atvremote.ui.theme.secondarySystemBackground
import com.ixrolix.atvremote.ui.theme.systemBlue
import com.ixrolix.atvremote.ui.theme.systemRed
import kotlinx.coroutines.delay

@Composable
fun PinDialog(
    deviceName: String,
    error: Boolean,
    loading: Boolean,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The entered digits live only in this remembered state and are not cleared when error turns
    // true, so after a submission pin stays at four digits and further typing is rejected until a
    // digit is deleted.
    var pin by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier =
                Modifier
                    .width(300.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(menuBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 19.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "Enter Passcode",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    "Enter the 4-digit passcode shown on \u201c$deviceName\u201d",
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(18.dp))

                BasicTextField(
                    value = pin,
                    onValueChange = {
                        if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                            pin = it
                            // Submission runs inside the edit callback, so each edit that lands on
                            // four digits submits again. For example, deleting the last digit and
                            // retyping it calls onSubmit a second time.
                            if (it.length == 4) onSubmit(it)
                        }
                    },
                    modifier = Modifier.focusRequester(focusRequester),
                    enabled = !loading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    decorationBox = {
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each box shows the digit at its index, or nothing past the end.
                                // For example, pin "12" fills boxes 0 and 1 and leaves boxes 2 and
                                // 3 empty.
                                repeat(4) { i ->
                                    val ch = pin.getOrNull(i)?.toString().orEmpty()
                                    // Only the next box to fill is marked. With pin "12", box 2 is
                                    // highlighted. With four digits no index equals 4, so no box
                                    // is marked, and while loading none is marked either.
                                    val focused = i == pin.length && !loading
                                    // Error is tested before focus in both lookups, so an error
                                    // gives all four boxes a red outline and hides the blue one.
                                    val borderWidth = when {
                                        error -> 1.5.dp
                                        focused -> 1.5.dp
                                        else -> 0.dp
                                    }
                                    val borderColor = when {
                                        error -> systemRed
                                        focused -> systemBlue
                                        else -> Color.Transparent
                                    }

                                    Box(
                                        modifier =
                                            Modifier
                                                .size(48.dp, 58.dp)
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(secondarySystemBackground)
                                                .border(borderWidth, borderColor, RoundedCornerShape(10.dp)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(ch, color = Color.White, fontSize = 26.sp)
                                    }
                                }
                            }
                        }
                    },
                )

                Spacer(Modifier.height(14.dp))
                // The fixed height reserves the status row, so the dialog keeps its size when the
                // spinner or message comes and goes. When both flags are set, loading wins and the
                // error text is hidden.
                Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
                    when {
                        loading ->
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = labelSecondary,
                                strokeWidth = 2.dp,
                            )
                        error ->
                            Text(
                                "Incorrect passcode. Try again.",
                                color = systemRed,
                                fontSize = 13.sp,
                            )
                        else -> Unit
                    }
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = hairline)

            // The full-width 44 dp row is the tap target, not just the label.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Text("Cancel", color = systemBlue, fontSize = 17.sp)
            }
        }
    }

    // Keyed on Unit, this runs once when the dialog first composes. The short delay gives the
    // dialog window time to attach before focus is requested. runCatching swallows any exception
    // from requestFocus, such as when the requester is not yet attached, so a failed request only
    // leaves the field unfocused.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { focusRequester.requestFocus() }
    }
}
