/*
 * A Compose text field for entering or picking an email address or LinkedIn profile URL, filled
 * live from camera recognition. On entry it focuses itself, opens the keyboard and installs a
 * recognition analyzer on the camera controller. Recognized emails and LinkedIn QR codes go to the
 * view model, whose detected list feeds a row of tappable suggestions and whose
 * mostConfidentContactInfo LiveData fills the field. A one-second typing flag keeps that automatic
 * fill from overwriting the user's own edits. On the Go key the trimmed text is checked and either
 * passed to the callback or rejected with a dialog.
 */
package com.bellebex.backtrack.ui.view.capture.components

import android.app.AlertDialog
import android.content.Context
import androidx.camera.core.AspectRatio
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.bellebex.backtrack.R
import com.bellebex.backtrack.textrecognition.ContactRecognitionAnalyzer
import com.bellebex.backtrack.textrecognition.DetectedText
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.ui.util.isValidEmail
import com.bellebex.backtrack.ui.util.isValidLinkedInUrl
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel
import kotlinx.coroutines.delay

@Composable
fun ContactInfoTextField(
    captureViewModel: CaptureViewModel,
    cameraController: LifecycleCameraController,
    onGoButtonClicked: (String) -> Unit
) {
    val textFieldFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on a remembered requester that stays the same object, so this runs once when the field
    // enters composition. If no keyboard controller is available, only focus is requested.
    LaunchedEffect(textFieldFocusRequester) {
        textFieldFocusRequester.requestFocus()
        keyboardController?.show()
    }

    val context = LocalContext.current
    var filledText by remember { mutableStateOf(TextFieldValue("")) }
    // A typing debounce: every edit sets it true, and the effect below restarts only when the
    // value changes. Edits made while it is already true don't restart the timer. For example,
    // edits at 0 ms and 800 ms clear the flag at 1000 ms, one second after the first edit rather
    // than the last.
    var isTyping by remember { mutableStateOf(false) }
    LaunchedEffect(isTyping) {
        if (isTyping) {
            delay(1000)
            isTyping = false
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val mostConfidentContactInfo = captureViewModel.mostConfidentContactInfo
    // Observed while the field is shown; the observer is removed when the field leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = Observer<String> {
            if (!isTyping) {
                filledText = TextFieldValue(
                    text = it,
                    selection = TextRange(it.length)
                )
            }
        }
        // LiveData delivers its latest value when the owner becomes active, so a value that
        // already exists fills the field right away.
        mostConfidentContactInfo.observe(lifecycleOwner, observer)
        onDispose { mostConfidentContactInfo.removeObserver(observer) }
    }

    // Rebuilt on each recomposition: selection handles get the accent colour, and highlighted text
    // gets the same colour at 40% alpha.
    val customTextSelectionColors = TextSelectionColors(
        handleColor = SpicedPumpkin,
        backgroundColor = SpicedPumpkin.copy(alpha = 0.4f)
    )
    CompositionLocalProvider(LocalTextSelectionColors provides customTextSelectionColors) {
        // onValueChange also fires for caret or selection moves with no text change, and these
        // count as typing too.
        TextField(
            value = filledText,
            onValueChange = {
                filledText = it
                isTyping = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .focusRequester(textFieldFocusRequester),
            placeholder = {
                Text(
                    text = stringResource(R.string.email_address_or_linked_in_profile_url),
                    color = Color.LightGray,
                    fontSize = 14.sp,
                )
            },
            trailingIcon = {
                if (filledText.text.isNotEmpty()) {
                    // Shown only while there is text. Clearing does not set isTyping, so the next
                    // LiveData value can refill the field at once.
                    IconButton(
                        onClick = {
                            filledText = TextFieldValue("")
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            tint = Color.Gray
                        )
                    }
                }
            },
            shape = RoundedCornerShape(25.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Go
            ),
            keyboardActions = KeyboardActions(
                onGo = {
                    val inputValue = filledText.text.trim()
                    if (inputValue.isNotBlank() && (inputValue.isValidEmail() || inputValue.isValidLinkedInUrl())) {
                        onGoButtonClicked(inputValue)
                    } else {
                        // For blank or invalid input, the field keeps its text and a platform
                        // dialog opens whose OK button only dismisses it.
                        AlertDialog.Builder(context)
                            .setTitle("Invalid input value")
                            .setMessage("Please type a valid email address or LinkedIn profile URL.")
                            .setPositiveButton("OK") { _, _ -> }
                            .show()
                    }
                }
            ),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = SpicedPumpkin,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // Remembered so the row's scroll position survives recomposition.
        val horizontalScrollState = rememberLazyListState()
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            state = horizontalScrollState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            val detectedContactInfo = captureViewModel.uiState.detectedContactInfo
            // The row is built by index from the list's current size, one text item per detection.
            items(detectedContactInfo.size) { index ->
                val contactInfo = detectedContactInfo[index]
                Text(
                    text = contactInfo.text,
                    color = Color.White,
                    fontFamily = lexendDecaFamily,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light,
                    modifier = Modifier.clickable {
                        // Picking a suggestion puts the caret at the end but does not set
                        // isTyping, so a later observed value may replace it.
                        filledText = TextFieldValue(contactInfo.text, TextRange(contactInfo.text.length))
                    }
                )
            }
        }

        // Set once when the field is shown, as each call binds the camera's image analysis again.
        LaunchedEffect(cameraController) {
            startContactInfoRecognition(
                context,
                cameraController,
                {
                    // Only entries that pass the email check are kept from each text batch. The
                    // view model is called only when at least one email is found, so frames with
                    // no email leave it untouched.
                    val detectedEmailList = mutableListOf<DetectedText>()
                    for (detectedText in it) {
                        if (detectedText.text.isValidEmail()) {
                            detectedEmailList.add(detectedText)
                        }
                    }
                    if (detectedEmailList.isNotEmpty()) {
                        captureViewModel.addDetectedContactInfo(detectedEmailList)
                    }
                },
                {
                    // A scanned code is forwarded only if it is a LinkedIn URL. It is wrapped with
                    // the fixed LINKED_IN_QR_CODE_CONFIDENCE value so it joins the same list as
                    // recognized emails.
                    if (it.isValidLinkedInUrl()) {
                        captureViewModel.addDetectedContactInfo(
                            listOf(DetectedText(it, DetectedText.LINKED_IN_QR_CODE_CONFIDENCE))
                        )
                    }
                }
            )
        }
    }
}

/**
 * Sets the analysis output shape, then installs a ContactRecognitionAnalyzer that replaces any
 * analyzer already set on the controller. Because it uses the main executor, analysis and both
 * callbacks run on the main thread, so they can write view model and Compose state directly.
 */
private fun startContactInfoRecognition(
    context: Context,
    cameraController: LifecycleCameraController,
    onDetectedTextUpdated: (List<DetectedText>) -> Unit,
    onDetectedBarcodeUpdated: (String) -> Unit
) {
    // Only an aspect ratio is requested, not a pixel size, so CameraX chooses the actual analysis
    // resolution.
    cameraController.setImageAnalysisTargetSize(CameraController.OutputSize(AspectRatio.RATIO_16_9))
    cameraController.setImageAnalysisAnalyzer(
        ContextCompat.getMainExecutor(context),
        ContactRecognitionAnalyzer(
            onDetectedTextUpdated = onDetectedTextUpdated,
            onDetectedBarcodeUpdated = onDetectedBarcodeUpdated
        )
    )
}
