/*
 * Defines the app's light and dark Material 3 colour schemes and the two composables that apply
 * them. Both schemes use SpicedPumpkin as primary, and each pairs its background with the opposite
 * text colour.
 */
package com.bellebex.backtrack.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours not set here keep the lightColorScheme defaults.
 */
private val WhiteColorScheme = lightColorScheme(
    primary = SpicedPumpkin,
    onPrimary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

/**
 * Colours not set here keep the darkColorScheme defaults. Black text sits on the pumpkin primary.
 */
private val BlackColorScheme = darkColorScheme(
    primary = SpicedPumpkin,
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White
)

/**
 * Light screens: white background, black text, pumpkin accent.
 */
@Composable
fun WhiteTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WhiteColorScheme, content = content)
}

/**
 * Dark screens (capture, permissions): black background, white text, pumpkin accent.
 */
@Composable
fun BlackTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BlackColorScheme, content = content)
}
