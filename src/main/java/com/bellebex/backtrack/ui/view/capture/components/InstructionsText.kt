/*
 * Shows the two-line hint on the capture screen. The first line follows the photo state. The
 * second states how many minutes are saved, with the right plural.
 */
package com.bellebex.backtrack.ui.view.capture.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel

/**
 * Tells the user where the card photo stands and how much audio Go will save.
 */
@Composable
fun InstructionsText(
    backtrackLengthMin: Int,
    captureViewModel: CaptureViewModel,
    capturedImage: Bitmap?
) {
    // A taken photo wins over a capture in progress. Once a bitmap exists the retake hint shows,
    // even if isTakingPhoto is still true.
    val photoText = when {
        capturedImage != null -> "Photo taken. Tap it to take another."
        captureViewModel.uiState.isTakingPhoto -> "Taking photo..."
        else -> "Tap the card to take a photo."
    }
    // Only exactly 1 takes the singular, so 0 reads "0 minutes".
    val minutes = if (backtrackLengthMin == 1) "minute" else "minutes"
    Text(
        text = "$photoText\nOn Go, the last $backtrackLengthMin $minutes of audio will be saved.",
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Light,
        fontFamily = lexendDecaFamily,
        lineHeight = 18.sp
    )
}
