/*
 * Defines the app's light and dark Material 3 color schemes and applies one of them, following the
 * system dark setting unless the caller decides. Only the roles listed are set. Every other role,
 * such as onSecondary or onSurface, keeps the default of lightColorScheme or darkColorScheme.
 */
package com.pelrafen.an4.ui.utils.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1F5FAF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5E3FF),
    onPrimaryContainer = Color(0xFF001B3D),
    secondary = Color(0xFF00897B),
    secondaryContainer = Color(0xFFC8EDE8),
    background = Color(0xFFF8F9FC),
    surface = Color(0xFFF8F9FC),
    error = Color(0xFFBA1A1A),
    errorContainer = Color(0xFFFFDAD6),
)

/**
 * Sets the same roles as LightColors, so both themes override the same roles and leave the same
 * ones at their defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA7C8FF),
    onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF00468C),
    onPrimaryContainer = Color(0xFFD5E3FF),
    secondary = Color(0xFF6FD8C9),
    secondaryContainer = Color(0xFF005047),
    background = Color(0xFF111318),
    surface = Color(0xFF111318),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF93000A),
)

/** The app's Material theme: the dark scheme when [useDarkTheme], else the light one. */
@Composable
fun AxxonTheme(useDarkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (useDarkTheme) DarkColors else LightColors, content = content)
