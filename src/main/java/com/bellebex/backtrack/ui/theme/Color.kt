package com.bellebex.backtrack.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's accent: buttons, switches, progress and the text cursor.
 */
val SpicedPumpkin = Color(0xFFF28C28)
