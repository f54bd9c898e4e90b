/*
 * Holds one settings icon lambda, created once as an object property so the same instance can be
 * reused on every recomposition.
 */
package com.bellebex.backtrack.ui.view.capture.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambda used by the upper bar (settings icon).
internal object UpperBarSingletons {
    val settingsIcon: @Composable () -> Unit =
        @Composable {
            // A white tint is set explicitly rather than inheriting the surrounding content color.
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Settings",
                tint = Color.White
            )
        }
}
