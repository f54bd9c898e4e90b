/*
 * Shows one recording's screen: a progress bar covering merging and then uploading, a Done action,
 * an embedded web page for the shared recording once a short id exists, and an error dialog when
 * this recording's upload fails. Values come from LiveData on the merge and upload services,
 * observed as Compose state, so each emission recomposes the screen. A remembered flag blocks
 * repeat dialogs and is cleared ten seconds after it is set, through a LaunchedEffect keyed on it.
 */
package com.bellebex.backtrack.ui.view.recording

import android.app.AlertDialog
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bellebex.backtrack.R
import com.bellebex.backtrack.network.interceptor.NoNetworkException
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.util.getUrlWithRestoreSession
import kotlinx.coroutines.delay

@Composable
fun RecordingScreen(
    recordingId: String,
    mergeService: MergeSegmentsService,
    uploadService: UploadRecordingService,
    onDoneButtonClicked: () -> Unit,
    uploadedRecordingShortId: String? = null,
    onErrorDialogOKButtonClicked: () -> Unit
) {
    val context = LocalContext.current
    // Starts as "" until the service emits, and the blank check below treats that as no share link
    // yet.
    val shortRecordingId by uploadService.shortId.observeAsState("")
    val mergingProgressPercentage by mergeService.progressPercentage.observeAsState(0)
    // This has no initial value, so it is null until the service emits, and the bar stays hidden
    // until then.
    val uploadProgress by uploadService.progress.observeAsState()
    val uploadError by uploadService.error.observeAsState(null)

    // State to track whether the error dialog is shown
    var isDialogShown by remember { mutableStateOf(false) }

    // Observe changes to isDialogShown and reset it after 10 seconds
    LaunchedEffect(isDialogShown) {
        if (isDialogShown) {
            delay(10000) // Wait for 10 seconds
            isDialogShown = false // Reset the dialog state
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // The upload service reports progress with a recordingId, so the bar appears only when
        // that id matches this screen's recording.
        if (uploadProgress != null && recordingId == uploadProgress!!.recordingId) {
            // Merging fills the first half and uploading the second. Merge at 60 gives 30, and
            // once merge reaches 100, upload at 40 gives 40/2+50 = 70. Integer division means
            // merge at 99 shows 49.
            val progress = if (mergingProgressPercentage < 100) mergingProgressPercentage / 2 else (uploadProgress!!.percentage / 2 + 50)
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = SpicedPumpkin,
                trackColor = Color.LightGray
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Done",
                modifier = Modifier
                    .padding(16.dp)
                    .clickable { onDoneButtonClicked() },
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = lexendDecaFamily,
                textAlign = TextAlign.Center
            )
        }

        // The web view appears when either id is non-blank. In update, the passed
        // uploadedRecordingShortId takes precedence over the service's shortId.
        if (!(shortRecordingId.isNullOrBlank() && uploadedRecordingShortId.isNullOrBlank())) {
            val listState = rememberLazyListState()

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    // The factory builds the WebView once. Update runs after it and again when the
                    // state it reads changes, and each run calls loadUrl with the share path for
                    // the chosen id.
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                // Set up WebView settings
                                settings.javaScriptEnabled = true
                                settings.loadWithOverviewMode = true
                                // The user agent is the JVM's http.agent system property, not the
                                // WebView default.
                                settings.userAgentString = System.getProperty("http.agent")
                                settings.useWideViewPort = true

                                // Setting a WebViewClient with no overrides makes navigations load
                                // inside this WebView instead of being handed to another app.
                                webViewClient = object : WebViewClient() {

                                }

                                isVerticalScrollBarEnabled = false
                                isHorizontalScrollBarEnabled = false
                            }
                        },
                        update = { webView ->
                            val shareId = if (!uploadedRecordingShortId.isNullOrBlank()) uploadedRecordingShortId else shortRecordingId
                            val baseURL = context.getString(R.string.api_base_url)
                            webView.loadUrl(baseURL.getUrlWithRestoreSession("/share/$shareId", true, true))
                        }
                    )
                }
            }
        }
    }

    // This runs on every recomposition. Without the isDialogShown guard, each recomposition with
    // the same error would open another dialog. Once the flag resets after ten seconds, an
    // unchanged error for this recording is shown again.
    if (uploadError != null && uploadError!!.recordingId == recordingId && !isDialogShown) {
        // A NoNetworkException gets a message about automatic upload when connectivity returns.
        // Any other error gets the shorter message.
        if (uploadError!!.error is NoNetworkException) {
            showErrorDialog(
                context,
                "There was an issue uploading this Backtrack",
                "Looks like you are not connected to the internet. Rest assured, your recoding has been safely stored in your history and will be automatically uploaded once connectivity is restored.",
                onErrorDialogOKButtonClicked
            )
        } else {
            showErrorDialog(
                context,
                "There was an issue uploading this Backtrack",
                "Rest assured, your recoding has been safely stored in your history.",
                onErrorDialogOKButtonClicked
            )
        }
        // Writing this state during composition schedules a recomposition and restarts the
        // LaunchedEffect, which starts the ten-second timer.
        isDialogShown = true
    }
}

/**
 * Builds a platform AlertDialog, outside Compose, whose single OK button calls the given callback.
 * Recomposition does not remove it.
 */
private fun showErrorDialog(
    context: Context,
    title: String,
    message: String,
    onErrorDialogOKButtonClicked: () -> Unit
) {
    val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK") { _, _ ->
            onErrorDialogOKButtonClicked()
        }

    // show() creates and displays the dialog at once. The dialog reference is not kept, so this
    // screen never dismisses it itself.
    builder.show()
}
