/*
 * Maps the fixed dark palette and a set of corner radii into Material 3 slots, then wraps content
 * in MaterialTheme with them and AegisTypography from Type.kt, so the app is always themed dark.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Roles not named here, such as tertiaryContainer or surfaceContainerLow, keep darkColorScheme's
 * default values and so won't come from AegisColors unless added.
 */
private val AegisDarkColorScheme = darkColorScheme(
    primary = AegisColors.NeonMint,
    onPrimary = AegisColors.Background,
    primaryContainer = AegisColors.NeonMintSoft,
    onPrimaryContainer = AegisColors.NeonMint,
    secondary = AegisColors.CloudBlue,
    onSecondary = AegisColors.Background,
    secondaryContainer = AegisColors.CloudBlueSoft,
    onSecondaryContainer = AegisColors.CloudBlue,
    tertiary = AegisColors.TriageDelayed,
    onTertiary = AegisColors.Background,
    background = AegisColors.Background,
    onBackground = AegisColors.Foreground,
    surface = AegisColors.Surface,
    onSurface = AegisColors.Foreground,
    surfaceVariant = AegisColors.Card,
    onSurfaceVariant = AegisColors.Muted,
    outline = AegisColors.Border,
    error = AegisColors.AlertCritical,
    onError = AegisColors.Background,
    errorContainer = AegisColors.AlertCriticalBg,
    onErrorContainer = AegisColors.AlertCritical,
    outlineVariant = AegisColors.BorderStrong,
    surfaceContainer = AegisColors.Card,
    surfaceContainerHigh = AegisColors.CardElevated
)

/**
 * Radii grow from small to extraLarge: 10, 14, 16, then 20 dp. extraSmall is not set, so it keeps
 * the Material default.
 */
private val AegisShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp)
)

@Composable
fun AegisTriageTheme(
    content: @Composable () -> Unit
) {
    // Composables inside content read these colors, shapes and text styles through MaterialTheme,
    // so they must be called within this wrapper to pick them up.
    MaterialTheme(
        colorScheme = AegisDarkColorScheme,
        shapes = AegisShapes,
        typography = AegisTypography,
        content = content
    )
}
