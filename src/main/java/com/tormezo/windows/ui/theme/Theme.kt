/*
 * Defines the shared dark colors and wraps content in a Material 3 dark color scheme built from
 * them, so composables inside TormeZoTheme can read these values through
 * MaterialTheme.colorScheme.
 */
package com.tormezo.windows.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark palette around the window (0xFF040810) and title bar (0xFF070C16) backgrounds.
val tvBackground = Color(0xFF040810)
val tvSurface = Color(0xFF0D1524)
val tvSurfaceVariant = Color(0xFF1A2438)
val tvSecondaryBlue = Color(0xFF3D8BFF)
val tvFocusBorder = Color(0xFF7FB2FF)
val tvTextPrimary = Color(0xFFF2F5FA)
val tvTextSecondary = Color(0xFFB4BFD0)
val tvTextMuted = Color(0xFF7A869A)
val statusErrorText = Color(0xFFFF6B6B)

@Composable
fun TormeZoTheme(content: @Composable () -> Unit) {
    // Roles not set here keep the defaults of darkColorScheme. Text on primary, background and
    // surface all uses tvTextPrimary, and surfaceVariant pairs with tvTextSecondary. tvTextMuted
    // has no role in this scheme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = tvSecondaryBlue,
            onPrimary = tvTextPrimary,
            secondary = tvFocusBorder,
            background = tvBackground,
            onBackground = tvTextPrimary,
            surface = tvSurface,
            onSurface = tvTextPrimary,
            surfaceVariant = tvSurfaceVariant,
            onSurfaceVariant = tvTextSecondary,
            error = statusErrorText
        ),
        content = content
    )
}
