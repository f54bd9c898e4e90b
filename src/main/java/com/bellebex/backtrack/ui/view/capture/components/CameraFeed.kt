package com.bellebex.backtrack.ui.view.capture.components

import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Full-screen camera preview. FILL_CENTER scales the feed to cover the screen and crops the rest,
 * which is what takePhoto assumes when it maps the frame onto the photo.
 */
@Composable
fun CameraFeed(cameraController: LifecycleCameraController) {
    AndroidView(
        factory = { context ->
            PreviewView(context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
                controller = cameraController
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
