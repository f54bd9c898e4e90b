/*
 * Lays a clickable box with rounded corners over the card frame, at the given position and size,
 * so that taps on the frame reach onClick.
 */
package com.bellebex.backtrack.ui.view.capture.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/**
 * An invisible area over the card frame; a tap on it calls onClick.
 */
@Composable
fun BusinessCardTappableArea(x: Dp, y: Dp, width: Dp, height: Dp, onClick: () -> Unit) {
    // offset comes before size, so the box is first moved to the frame's corner. clip keeps the
    // press ripple inside the rounded corners.
    Box(
        modifier = Modifier
            .offset(x, y)
            .size(width, height)
            .clip(RoundedCornerShape(BusinessCardCornerRadius))
            .clickable { onClick() }
    )
}
