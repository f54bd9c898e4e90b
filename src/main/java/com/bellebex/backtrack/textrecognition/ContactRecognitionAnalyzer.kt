/*
 * Runs each camera frame through ML Kit text recognition and then barcode scanning on a background
 * coroutine. Recognized lines go to the text callback in lowercase, and non-blank barcode values
 * go to the barcode callback with any query string removed. The frame is closed only after both
 * passes finish and a one-second delay passes. Since CameraX does not deliver the next frame until
 * this one is closed, the delay throttles analysis.
 */
package com.bellebex.backtrack.textrecognition

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ContactRecognitionAnalyzer(
    private val onDetectedTextUpdated: (List<DetectedText>) -> Unit,
    private val onDetectedBarcodeUpdated: (String) -> Unit
) : ImageAnalysis.Analyzer {

    companion object {
        const val THROTTLE_TIMEOUT_MS = 1_000L
    }

    /**
     * SupervisorJob keeps one frame's failed coroutine from cancelling the scope for later frames.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        // The frame is closed in invokeOnCompletion, so every path, including the early null-image
        // return and any exception, releases it.
        scope.launch {
            val mediaImage = imageProxy.image
            if (mediaImage == null) {
                imageProxy.close()
                return@launch
            }

            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            // Resuming in the complete listener means a failed recognition still resumes the
            // coroutine; failures are otherwise ignored.
            suspendCoroutine { continuation ->
                textRecognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        val detectedText =
                            visionText.textBlocks
                                .flatMap { textBlock -> textBlock.lines }
                                .map { textItem -> DetectedText(textItem.text.lowercase(), textItem.confidence) }

                        onDetectedTextUpdated(detectedText)
                    }
                    .addOnFailureListener { }
                    .addOnCompleteListener { continuation.resume(Unit) }
            }

            // A scanner client is created for every frame and closed after its pass.
            val barcodeScanner = BarcodeScanning.getClient()
            suspendCoroutine { continuation ->
                barcodeScanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        barcodes
                            .forEach { barcode ->
                                val rawValue = barcode.rawValue ?: ""
                                if (rawValue.isNotBlank()) {
                                    // Keeps the text before the first "?", so "a?b=1" becomes "a".
                                    val linkedInProfileWithoutQueryParams = rawValue.split("?").firstOrNull() ?: rawValue
                                    onDetectedBarcodeUpdated(linkedInProfileWithoutQueryParams)
                                }
                            }
                    }
                    .addOnFailureListener { }
                    .addOnCompleteListener { continuation.resume(Unit) }
            }
            barcodeScanner.close()

            // Keeps the frame open for one more second before release.
            delay(THROTTLE_TIMEOUT_MS)
        }.invokeOnCompletion {
            it?.printStackTrace()
            imageProxy.close()
        }
    }
}
