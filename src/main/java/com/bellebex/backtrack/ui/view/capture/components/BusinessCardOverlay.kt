package com.bellebex.backtrack.ui.view.capture.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Corner radius of the card frame, shared by the cutout and the captured image.
 */
internal val BusinessCardCornerRadius = 16.dp

/**
 * Darkens the whole screen except a rounded card-shaped hole at cutOutOffset, both in pixels.
 */
@Composable
fun BusinessCardOverlay(cutOutOffset: Offset, size: Size) {
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            // Offscreen, so BlendMode.Clear clears this layer only and the camera feed shows through
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    ) {
        drawRect(color = Color.Black.copy(alpha = 0.6f))
        drawRoundRect(
            color = Color.Transparent,
            topLeft = cutOutOffset,
            size = size,
            cornerRadius = CornerRadius(BusinessCardCornerRadius.toPx()),
            blendMode = BlendMode.Clear
        )
    }
}
