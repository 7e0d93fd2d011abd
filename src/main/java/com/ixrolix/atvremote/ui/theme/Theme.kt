/*
 * Holds the app's fixed dark palette as top-level colours and a composable that wraps content in a
 * dark Material 3 theme. Only some of these colours feed the scheme; the rest are not reachable
 * through MaterialTheme and must be referenced by name.
 */
package com.ixrolix.atvremote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// iOS dark-mode system colours; white text stays readable on every fill below.
val buttonFill = Color(0xFF3A3A3C)
val labelSecondary = Color(0x99EBEBF5)
val secondarySystemBackground = Color(0xFF1C1C1E)
val systemBlue = Color(0xFF0A84FF)
val systemRed = Color(0xFFFF453A)
val tertiarySystemFill = Color(0x3D767680)
val hairline = Color(0xA6545458)
val menuBackground = Color(0xFF2C2C2E)

/** The app is dark only: a dark MaterialTheme with the iOS blue as its accent. */
@Composable
fun ATVRemoteTheme(content: @Composable () -> Unit) {
    // Only the listed slots are set; every other scheme slot keeps darkColorScheme's default, so a
    // component that reads an unlisted slot will not use these colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = systemBlue,
            onPrimary = Color.White,
            background = Color.Black,
            onBackground = Color.White,
            surface = Color.Black,
            onSurface = Color.White,
            error = systemRed,
        ),
        content = content,
    )
}
