/*
 * Lays out the overlay for the capture screen. A centered white heading sits at the top, with a
 * column below it that puts instruction text at its top and the contact text field at its bottom.
 * The function keeps no state of its own and only forwards its arguments. The view model and
 * captured image go to InstructionsText, and the view model, camera controller and callback go to
 * ContactInfoTextField.
 */
package com.bellebex.backtrack.ui.view.capture.components

import android.graphics.Bitmap
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel

/**
 * instructionsOffset is added to the fixed 16dp gap under the heading, so 24.dp gives a 40dp top
 * padding. capturedImage may be null and is passed on unchanged.
 */
@Composable
fun InstructionsAndContactInfo(
    backtrackLengthMin: Int,
    captureViewModel: CaptureViewModel,
    cameraController: LifecycleCameraController,
    instructionsOffset: Dp,
    capturedImage: Bitmap?,
    onGoButtonClicked: (String) -> Unit
) {
    // The outer column fills only the width, and its height comes from its children.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Scan card/QR or type email",
            modifier = Modifier
                .padding(top = 56.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = lexendDecaFamily,
            textAlign = TextAlign.Center
        )

        // Once the heading is measured, this column fills the remaining space. SpaceBetween pushes
        // its first child to the top and its second to the bottom, and Start alignment left-aligns
        // both, unlike the centered heading.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 16.dp + instructionsOffset),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            InstructionsText(
                backtrackLengthMin = backtrackLengthMin,
                captureViewModel = captureViewModel,
                capturedImage = capturedImage
            )
            // The inner column also fills all size left after the instructions and arranges to the
            // bottom, so the text field stays at the lower edge however short the instructions
            // are.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                // The callback takes a String, and which String it receives is decided inside
                // ContactInfoTextField.
                ContactInfoTextField(
                    captureViewModel = captureViewModel,
                    cameraController = cameraController,
                    onGoButtonClicked = onGoButtonClicked
                )
            }
        }
    }
}
