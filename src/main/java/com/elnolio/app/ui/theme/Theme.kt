/*
 * Defines the app's colours, light and dark Material 3 colour schemes and a large bold text style.
 * ElnoLioTheme wraps content in MaterialTheme and picks the scheme from darkTheme, which defaults
 * to the system setting. Typography is the stock Material scale, so bigNameStyle is not part of it
 * and must be applied directly where needed.
 */
package com.elnolio.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val levelGreen = Color(0xFF22C55E)
val levelYellow = Color(0xFFF59E0B)
val levelRed = Color(0xFFEF4444)

val PrimaryBlue = Color(0xFF1E3A5F)
val PrimaryBlueLight = Color(0xFF2D5A7F)
val AmberGold = Color(0xFFE8A33D)
val accentBlue = Color(0xFF38BDF8)
val recordingBlue = Color(0xFF2563EB)

/**
 * Only primary, onPrimary, secondary, background and surface are overridden here; all other roles
 * keep Material's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = PrimaryBlue,
    onPrimary = Color.White,
    secondary = PrimaryBlueLight,
    background = Color(0xFFF7F9FB),
    surface = Color(0xFFF7F9FB)
)

/**
 * Only primary and secondary are overridden, so onPrimary and the rest use the default dark
 * values.
 */
private val DarkColors = darkColorScheme(
    primary = accentBlue,
    secondary = Color(0xFF818CF8)
)

/** 大字样式 */
val bigNameStyle = TextStyle(
    fontSize = 56.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 2.sp
)

/**
 * Stock Material 3 type scale; bigNameStyle is applied separately.
 */
val AppTypography = Typography()

@Composable
fun ElnoLioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content
    )
}
