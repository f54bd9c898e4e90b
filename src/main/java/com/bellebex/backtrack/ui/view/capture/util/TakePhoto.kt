package com.bellebex.backtrack.ui.view.capture.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.compose.ui.unit.IntRect
import androidx.core.content.ContextCompat
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.ui.model.CapturedPhoto
import kotlin.math.max

/**
 * Takes a photo and crops it to the business card frame. All sizes are screen pixels; while the
 * keyboard is up the preview only fills the screen height above it. onPhotoTaken runs on the main
 * thread; a failed capture only tracks the error.
 */
fun takePhoto(
    context: Context,
    cameraController: LifecycleCameraController,
    screenWidth: Int,
    screenHeight: Int,
    bcFrameOffsetX: Int,
    bcFrameOffsetY: Int,
    bcFrameWidth: Int,
    bcFrameHeight: Int,
    isKeyboardVisible: Boolean,
    keyboardHeight: Int,
    onPhotoTaken: (CapturedPhoto) -> Unit
) {
    val analytics = Analytics()
    cameraController.takePicture(
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val original = image.use { it.toBitmap().rotate(it.imageInfo.rotationDegrees) }
                val previewHeight = if (isKeyboardVisible) screenHeight - keyboardHeight else screenHeight
                val rect = cropRect(
                    original.width, original.height, screenWidth, previewHeight,
                    bcFrameOffsetX, bcFrameOffsetY, bcFrameWidth, bcFrameHeight
                )
                val cropped = Bitmap.createBitmap(original, rect.left, rect.top, rect.width, rect.height)
                onPhotoTaken(CapturedPhoto(original, cropped))
                analytics.trackPhotoTaken()
            }

            override fun onError(exception: ImageCaptureException) {
                analytics.trackPhotoError()
            }
        }
    )
}

/**
 * Maps the frame, given in the pixels of a preview that fills previewWidth x previewHeight with the
 * photo scaled to cover it and centred (PreviewView's FILL_CENTER), onto the photo's pixels.
 * The result is clamped to the photo and is never empty.
 */
internal fun cropRect(
    bitmapWidth: Int,
    bitmapHeight: Int,
    previewWidth: Int,
    previewHeight: Int,
    frameX: Int,
    frameY: Int,
    frameWidth: Int,
    frameHeight: Int
): IntRect {
    val scale = max(previewWidth.toFloat() / bitmapWidth, previewHeight.toFloat() / bitmapHeight)
    // How much of the scaled photo is cut off on each side of the preview
    val hiddenX = (bitmapWidth * scale - previewWidth) / 2f
    val hiddenY = (bitmapHeight * scale - previewHeight) / 2f
    val left = ((frameX + hiddenX) / scale).toInt().coerceIn(0, bitmapWidth - 1)
    val top = ((frameY + hiddenY) / scale).toInt().coerceIn(0, bitmapHeight - 1)
    val right = ((frameX + frameWidth + hiddenX) / scale).toInt().coerceIn(left + 1, bitmapWidth)
    val bottom = ((frameY + frameHeight + hiddenY) / scale).toInt().coerceIn(top + 1, bitmapHeight)
    return IntRect(left, top, right, bottom)
}

private fun Bitmap.rotate(degrees: Int): Bitmap {
    if (degrees == 0) return this
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
