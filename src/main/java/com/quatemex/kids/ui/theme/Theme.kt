/*
 * Builds fixed light and dark Material 3 color schemes from brand colors and wraps app content in
 * MaterialTheme with one of them. The dark scheme is chosen when the system is in dark mode,
 * unless the caller passes darkTheme.
 */
package com.quatemex.kids.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 🎨 Brand Colors
private val PrimaryBlue = Color(0xFF1976D2)
/**
 * Shared by both schemes as the secondary color.
 */
private val SecondaryMint = Color(0xFF00BFA5)
/**
 * Used only by the dark scheme, as its background.
 */
private val DarkBackground = Color(0xFF121824)
private val SurfaceDark = Color(0xFF1E2638)
private val TextWhite = Color(0xFFFFFFFF)
private val TextGray = Color(0xFF90A4AE)

// ☀️ Light Mode Colors
private val LightColorScheme = lightColorScheme(
    primary = PrimaryBlue,
    onPrimary = Color.White,
    secondary = SecondaryMint,
    onSecondary = Color.White,
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF263238),
    surface = Color.White,
    onSurface = Color(0xFF263238)
)

// 🌙 Dark Mode Colors
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF42A5F5),
    onPrimary = Color.White,
    secondary = SecondaryMint,
    onSecondary = Color.White,
    background = DarkBackground,
    onBackground = TextWhite,
    surface = SurfaceDark,
    onSurface = TextWhite
)

@Composable
fun QuateMexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Color roles not set in the chosen scheme keep the library's default values.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // Typography and shapes are not passed, so they stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
