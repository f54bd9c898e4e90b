/*
 * Shows a live camera preview with a darkened overlay and a card-shaped cutout near the top, and
 * turns a tap on that cutout into a cropped photo stored in the CaptureViewModel. The frame
 * geometry is computed once per composition in both Dp, for layout, and pixels, for the overlay
 * and crop math, and the same pixel values go to every takePhoto call. The frame, captured image
 * and contact fields only appear once the camera reports OPEN. Until then a placeholder text is
 * shown. The Go action stops recording, writes the typed text into the newest-named folder under
 * filesDir, and navigates only after a photo exists there or has just been taken.
 */
package com.bellebex.backtrack.ui.view.capture

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.camera.core.CameraState
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.ui.theme.BlackTheme
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.view.capture.components.BusinessCardOverlay
import com.bellebex.backtrack.ui.view.capture.components.BusinessCardTappableArea
import com.bellebex.backtrack.ui.view.capture.components.CameraFeed
import com.bellebex.backtrack.ui.view.capture.components.CapturedImage
import com.bellebex.backtrack.ui.view.capture.components.InstructionsAndContactInfo
import com.bellebex.backtrack.ui.view.capture.components.UpperBar
import com.bellebex.backtrack.ui.view.capture.util.takePhoto
import com.bellebex.backtrack.ui.view.main.MainViewModel
import kotlinx.coroutines.delay
import java.io.File

// Compose screen for capturing a business card and recording contact info
@Composable
fun CaptureScreen(
    captureViewModel: CaptureViewModel,
    mainViewModel: MainViewModel,
    recordingService: AudioRecorderService?,
    onHistoryButtonClicked: () -> Unit,
    onSettingsButtonClicked: () -> Unit,
    onGoButtonClicked: () -> Unit,
    stopMicrophoneRecording: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The controller is remembered so that recompositions reuse one instance; the LaunchedEffect
    // below is keyed on it and therefore binds and configures it only once.
    val cameraController = remember { LifecycleCameraController(context) }

    // The controller is bound to the hosting lifecycle before use cases are chosen, so the camera
    // opens and closes with that owner; zoom is reset to 1x on first setup.
    LaunchedEffect(cameraController) {
        // Bind camera controller to lifecycle
        cameraController.bindToLifecycle(lifecycleOwner)
        cameraController.setEnabledUseCases(
            CameraController.IMAGE_CAPTURE or
            CameraController.IMAGE_ANALYSIS
        )
        // Set initial zoom ratio
        cameraController.setZoomRatio(1f)
    }

    // Get screen dimensions in density-independent pixels
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    val density = LocalDensity.current
    // Convert screen dimensions to float pixels for overlay math
    val screenWidth = with(density) { screenWidthDp.toPx() }
    // Pixel values are screen Dp times density, for example 400 dp at density 2 gives 800 px;
    // takePhoto later receives these truncated to Int.
    val screenHeight = with(density) { screenHeightDp.toPx() }

    // Dimensions of the business card cutout
    val upperPadding = 88.dp
    val upperPaddingPx = with(density) { upperPadding.toPx() }
    val bcFrameWidth = screenWidthDp * 0.9f // 90% of screen width
    // For a 400 dp wide screen the frame is 360 dp wide and 360 / 1.7777778 = 202.5 dp tall, or
    // 720 x 405 px at density 2.
    val bcFrameHeight = bcFrameWidth / 1.7777778f // 16:9 aspect ratio
    val bcFrameWidthPx = with(density) { bcFrameWidth.toPx() }
    val bcFrameHeightPx = with(density) { bcFrameHeight.toPx() }

    // Business card frame size as Size object for convenience
    val bcFrameSize = Size(width = bcFrameWidthPx, height = bcFrameHeightPx)

    // Calculate horizontal offset to center the business card frame
    val horizontalFrameOffset: Dp = (screenWidthDp / 2f) - (bcFrameWidth / 2f)
    // Centering offset is half the leftover width: (400 - 360) / 2 = 20 dp, and the pixel twin
    // gives (800 - 720) / 2 = 40 px, so the Dp and px frames line up.
    val horizontalFrameOffsetPx: Float = (screenWidth / 2f) - (bcFrameWidthPx / 2f)

    // Offset values for the cutout rectangle
    val cutOutOffset = Offset(horizontalFrameOffsetPx, upperPaddingPx)

    // Check if keyboard is visible
    val isKeyboardVisible = isKeyboardVisible()

    // Get keyboard height
    val imeHeight = getKeyboardHeight()

    // Keyboard visibility and height are read outside this block, so a keyboard change recomposes
    // the screen and both takePhoto calls get the current values.
    BlackTheme {
        // Root container
        Box(modifier = Modifier.fillMaxSize()) {
            // Show live camera preview
            CameraFeed(cameraController)

            // Draw overlay with cutout for business card
            BusinessCardOverlay(cutOutOffset, bcFrameSize)

            // Top bar with settings and history buttons
            UpperBar(captureViewModel, recordingService, mainViewModel.settingsUiState.backtrackLengthMin, onHistoryButtonClicked, onSettingsButtonClicked)

            // Track the state of the camera
            var cameraState by remember { mutableStateOf(CameraState.Type.CLOSED) }

            // Observe camera state changes to know when camera is ready
            LaunchedEffect(cameraController) {
                // cameraInfo stays null until the controller has a bound camera, so the effect
                // polls every 500 ms; the loop is cancelled if the controller key changes or the
                // screen leaves composition.
                while (cameraController.cameraInfo == null) {
                    delay(500) // Check every 500ms
                }

                // Each LiveData emission writes cameraState, which recomposes this Box and
                // switches between the placeholder and the capture UI; the observer is tied to
                // lifecycleOwner and is removed with it.
                cameraController.cameraInfo?.cameraState?.observe(lifecycleOwner) { stateInfo ->
                    cameraState = stateInfo.type
                }
            }

            // Only show the business card frame when the camera is ready
            if (cameraState == CameraState.Type.OPEN) {
                // Define a rectangular clickable area of a business card, which will capture a photo when clicked
                BusinessCardTappableArea(
                    horizontalFrameOffset,
                    upperPadding,
                    bcFrameWidth,
                    bcFrameHeight
                ) {
                    // The taking-photo flag is raised before the asynchronous capture starts; the
                    // resulting bitmap reaches the view model only through onPhotoTaken.
                    captureViewModel.setIsTakingPhoto(true)
                    takePhoto(
                        context = context,
                        cameraController = cameraController,
                        screenWidth = screenWidth.toInt(),
                        screenHeight = screenHeight.toInt(),
                        bcFrameOffsetX = horizontalFrameOffsetPx.toInt(),
                        bcFrameOffsetY = upperPaddingPx.toInt(),
                        bcFrameWidth = bcFrameWidthPx.toInt(),
                        bcFrameHeight = bcFrameHeightPx.toInt(),
                        isKeyboardVisible = isKeyboardVisible,
                        keyboardHeight = imeHeight,
                        onPhotoTaken = {
                            captureViewModel.setCapturedPhotoBitmap(it)
                        }
                    )
                }

                // Observe changes on the captured bitmap
                val capturedPhotoBitmap by captureViewModel.capturedPhotoBitmap.observeAsState()
                // Only the cropped bitmap is shown; while nothing has been captured this is null
                // and the frame area stays showing the live preview.
                val capturedPhoto = capturedPhotoBitmap?.croppedBitmap

                // If the photo has been set, show the taken picture in our business card view
                if (capturedPhoto != null) {
                    // The captured image is drawn with the same Dp offset and size as the tappable
                    // frame, so it covers the cutout exactly.
                    CapturedImage(
                        horizontalFrameOffset,
                        upperPadding,
                        bcFrameWidth,
                        bcFrameHeight,
                        capturedPhoto,
                        captureViewModel
                    )
                }

                // Show instructions and text fields below the business card
                InstructionsAndContactInfo(
                    backtrackLengthMin = mainViewModel.settingsUiState.backtrackLengthMin,
                    captureViewModel = captureViewModel,
                    cameraController = cameraController,
                    instructionsOffset = bcFrameHeight,
                    capturedImage = capturedPhoto,
                    onGoButtonClicked = { text ->
                        stopMicrophoneRecording()

                        // Write the contact info to the last directory (by name) in filesDir
                        val filesDir = context.filesDir
                        val subdirs = filesDir.listFiles()?.filter { it.isDirectory }
                        val selectedDir = subdirs?.sortedByDescending { it.name }?.firstOrNull()

                        if (selectedDir != null) {
                            // Folders are sorted by name in descending string order, so the first
                            // one wins, for example "b" before "a"; writeText replaces any earlier
                            // contact_info.txt. If filesDir has no subfolders, nothing is written
                            // and the screen does not navigate.
                            File(selectedDir, "contact_info.txt").writeText(text)

                            // Take a photo if none has been saved yet
                            val photoFile = File(selectedDir, "cropped_image.jpg")
                            // Navigation waits for a photo: if cropped_image.jpg is missing, a
                            // capture is started and onGoButtonClicked runs only inside its
                            // callback.
                            if (!photoFile.exists()) {
                                // Take the picture
                                captureViewModel.setIsTakingPhoto(true)
                                takePhoto(
                                    context = context,
                                    cameraController = cameraController,
                                    screenWidth = screenWidth.toInt(),
                                    screenHeight = screenHeight.toInt(),
                                    bcFrameOffsetX = horizontalFrameOffsetPx.toInt(),
                                    bcFrameOffsetY = upperPaddingPx.toInt(),
                                    bcFrameWidth = bcFrameWidthPx.toInt(),
                                    bcFrameHeight = bcFrameHeightPx.toInt(),
                                    isKeyboardVisible = isKeyboardVisible,
                                    keyboardHeight = imeHeight,
                                    onPhotoTaken = {
                                        captureViewModel.setCapturedPhotoBitmap(it)
                                        // Only move forward after we have the photo
                                        onGoButtonClicked()
                                    }
                                )
                            } else {
                                // A photo already exists in the folder, so the screen moves on at
                                // once without another capture.
                                onGoButtonClicked()
                            }

                        }
                    }
                )
            } else {
                // Shown for every camera state other than OPEN, including the initial CLOSED value
                // held before the first LiveData emission.
                Text(
                    text = "Initializing camera...",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = lexendDecaFamily,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Returns whether the soft keyboard appears to be open. It compares the root view height with the
 * bottom of the visible window frame after each global layout. The listener is added once per view
 * and removed on dispose. The result is backed by snapshot state, so callers recompose when it
 * flips.
 */
@Composable
fun isKeyboardVisible(): Boolean {
    val view = LocalView.current
    val isKeyboardVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            val keypadHeight = screenHeight - rect.bottom

            // If keypad height is more than 15% of screen height, keyboard is likely visible
            isKeyboardVisible.value = keypadHeight > screenHeight * 0.15
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(listener)

        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return isKeyboardVisible.value
}

/**
 * Measures the same hidden strip as isKeyboardVisible without a threshold and returns it in raw
 * pixels. For example, 2000 - 1200 gives 800. It reads 0 until the first global layout pass runs
 * the listener.
 */
@Composable
fun getKeyboardHeight(): Int {
    val view = LocalView.current
    val keyboardHeight = remember { mutableIntStateOf(0) }

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight = view.rootView.height
            val imeHeight = screenHeight - r.bottom

            // Writing the int state on every layout pass triggers recomposition of readers only
            // when the value actually changes.
            keyboardHeight.intValue = imeHeight
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removing the listener on dispose, or when the view key changes, stops a listener from
        // updating state for a view that has left composition.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return keyboardHeight.intValue
}
