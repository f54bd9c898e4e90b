package com.bellebex.backtrack.ui.view.capture

import com.bellebex.backtrack.textrecognition.DetectedText

/**
 * detectedContactInfo holds one entry per recognised text, in the order first seen.
 */
data class ScreenState(
    val isTakingPhoto: Boolean = false,
    val detectedContactInfo: List<DetectedText> = listOf()
)
