/*
 * Holds two composable lambdas: a small, light hint text and a clear icon. Because they are
 * properties of an object, each is created once, and callers can pass the same instances as slot
 * content on every recomposition.
 */
package com.bellebex.backtrack.ui.view.capture.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.ui.theme.lexendDecaFamily

// Shared composable lambdas used by the contact info text field (placeholder and clear icon).
internal object ContactInfoTextFieldSingletons {
    /**
     * The hint uses 12sp light weight in the theme's font family, which is smaller and lighter
     * than the 16sp semibold heading in InstructionsAndContactInfo.
     */
    val placeholder: @Composable () -> Unit =
        @Composable {
            Text(
                text = "Email address or LinkedIn",
                fontSize = 12.sp,
                fontWeight = FontWeight.Light,
                fontFamily = lexendDecaFamily
            )
        }

    val clearIcon: @Composable () -> Unit =
        @Composable {
            // No tint is given, so the icon takes the surrounding content color, and the
            // description labels it for screen readers.
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Clear text"
            )
        }
}
