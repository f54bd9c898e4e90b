/*
 * Renders the history list from HistoryViewModel.uiState together with the live upload progress
 * and errors of the bound upload service. The view model's Compose state drives the header, the
 * error text, the rows and the spinner. The service's LiveData are observed as state and matched
 * to rows by recording id, so only the matching row shows progress. Header, row, Upload and Share
 * taps go straight to the callbacks, with the short id or the local id as the argument. Reaching
 * the last row asks the view model for the next page, and pulling down calls onPullToRefresh.
 */
package com.bellebex.backtrack.ui.view.history

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.R
import com.bellebex.backtrack.recordinguploader.service.UploadError
import com.bellebex.backtrack.recordinguploader.service.UploadProgress
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.ui.model.Recording
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.ui.theme.WhiteTheme
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.util.PullToRefreshLazyColumn
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Paged list of the user's recordings. Local recordings whose upload failed come first and offer
 * Upload; the others open on tap and offer Share.
 */
@Composable
fun HistoryScreen(
    historyViewModel: HistoryViewModel,
    uploadService: UploadRecordingService?,
    onCloseButtonClicked: () -> Unit,
    onExportButtonClicked: () -> Unit,
    onItemClicked: (String) -> Unit,
    onUploadItemClicked: (String) -> Unit,
    onShareItemClicked: (String) -> Unit,
    onPullToRefresh: () -> Unit
) {
    // uiState is backed by mutableStateOf in the view model. Reading it here subscribes this
    // composable, so every new copy assigned there recomposes the screen.
    val uiState = historyViewModel.uiState
    // Both stay null until the upload service is bound and has reported something
    val uploadProgress = uploadService?.progress?.observeAsState()?.value
    val uploadError = uploadService?.error?.observeAsState()?.value

    WhiteTheme {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts close at the start, the title in the middle and Export at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = "Close",
                    modifier = Modifier
                        .padding(16.dp)
                        .clickable { onCloseButtonClicked() },
                    colorFilter = ColorFilter.tint(Color.Black)
                )
                Text(
                    text = "History",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = lexendDecaFamily
                )
                Text(
                    text = "Export",
                    modifier = Modifier
                        .padding(16.dp)
                        .clickable { onExportButtonClicked() },
                    color = SpicedPumpkin,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = lexendDecaFamily
                )
            }

            // Shown only while uiState.error is non-null. The view model clears it on the next
            // successful page or on refresh, and the rows already loaded stay below it.
            uiState.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color.Red,
                    fontSize = 14.sp,
                    fontFamily = lexendDecaFamily
                )
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // isRefreshing comes from uiState: the view model sets it in refresh() and clears
                // it when that load finishes.
                PullToRefreshLazyColumn(
                    items = uiState.items,
                    content = { recording, index ->
                        // Composing the last row asks for the next page. Offline every local row
                        // is already there, so there is nothing more to page through.
                        if (index == uiState.items.lastIndex && !uiState.endReached && uiState.isInternetAvailable) {
                            // Keyed on index, so the request runs again only when a different row
                            // becomes last or the last row re-enters composition. loadNextItems
                            // launches in viewModelScope, so the load is not cancelled if this row
                            // scrolls away.
                            LaunchedEffect(index) {
                                historyViewModel.loadNextItems()
                            }
                        }
                        RecordingItem(
                            recording = recording,
                            uploadProgress = uploadProgress?.takeIf { it.recordingId == recording.id },
                            uploadError = uploadError?.takeIf { it.recordingId == recording.id },
                            onItemClicked = onItemClicked,
                            onUploadItemClicked = onUploadItemClicked,
                            onShareItemClicked = onShareItemClicked
                        )
                    },
                    isRefreshing = uiState.isRefreshing,
                    onRefresh = onPullToRefresh,
                    modifier = Modifier.fillMaxSize()
                )
                // Only for page loads, because a pull refresh already shows its own indicator. It
                // is centred while the list is empty (the first load) and placed at the bottom
                // below existing rows for later pages.
                if (uiState.isLoading && !uiState.isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(16.dp)
                            .align(if (uiState.items.isEmpty()) Alignment.Center else Alignment.BottomCenter),
                        color = SpicedPumpkin
                    )
                }
            }
        }
    }
}

/**
 * One row. uploadProgress and uploadError are given only when they are about this recording.
 */
@Composable
private fun RecordingItem(
    recording: Recording,
    uploadProgress: UploadProgress?,
    uploadError: UploadError?,
    onItemClicked: (String) -> Unit,
    onUploadItemClicked: (String) -> Unit,
    onShareItemClicked: (String) -> Unit
) {
    // FAILED is the only state that puts the row into upload mode. Every other State value shows
    // Share and opens on tap.
    val isFailed = recording.state == State.FAILED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // A failed recording has no short id yet, so there is nothing to open
            .clickable(enabled = !isFailed) { onItemClicked(recording.shortId.orEmpty()) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Thumbnail(recording.thumbnailUrl)
        // weight(1f) gives the text column the width left between the fixed thumbnail and the
        // action text, so a long title ellipsizes instead of pushing the action off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = recording.displayTitle(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = lexendDecaFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // createdAt is an ISO timestamp; only its date part is shown
            Text(
                text = recording.createdAt?.substringBefore('T').orEmpty(),
                color = Color.Gray,
                fontSize = 12.sp,
                fontFamily = lexendDecaFamily
            )
            if (isFailed) {
                Text(
                    text = when {
                        // An error takes precedence over progress: a row with both a 40% progress
                        // and an error shows a red "Upload failed".
                        uploadError != null -> "Upload failed"
                        uploadProgress != null -> "Uploading ${uploadProgress.percentage}%"
                        else -> "Not uploaded"
                    },
                    color = if (uploadError != null) Color.Red else Color.Gray,
                    fontSize = 12.sp,
                    fontFamily = lexendDecaFamily
                )
            }
        }
        Text(
            text = if (isFailed) "Upload" else "Share",
            modifier = Modifier
                .clickable {
                    // Upload is keyed by the local recording id. Share is keyed by the short id,
                    // or by an empty string when the short id is null.
                    if (isFailed) onUploadItemClicked(recording.id) else onShareItemClicked(recording.shortId.orEmpty())
                }
                .padding(8.dp),
            color = SpicedPumpkin,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = lexendDecaFamily
        )
    }
}

/**
 * Loads the thumbnail off the main thread; a missing or failed one leaves a grey box.
 */
@Composable
private fun Thumbnail(url: String?) {
    // Keyed on url, so a new url resets the bitmap to null and the previous image is not shown for
    // it.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    // The effect is cancelled and restarted when url changes. withContext moves the blocking
    // network read and decode onto the IO dispatcher.
    LaunchedEffect(url) {
        if (url != null) {
            bitmap = withContext(Dispatchers.IO) {
                // runCatching turns any exception from a malformed URL, the network or the stream
                // into null. decodeStream also returns null for data it cannot decode.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
        }
    }
    // 64 by 36 dp is a 16:9 frame. Crop fills it with the image, and the grey background shows
    // until a bitmap arrives.
    Box(
        modifier = Modifier
            .size(width = 64.dp, height = 36.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.LightGray)
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * The title, or "firstName lastName, company" when the title is blank.
 */
private fun Recording.displayTitle(): String = title.ifBlank {
    // Example: firstName "X", lastName null, company "Z" gives name "X", then "X, Z". With all
    // three null, both parts are blank and the result is "".
    val name = listOfNotNull(firstName, lastName).joinToString(" ")
    // Blank parts are dropped before joining, so a missing company leaves no trailing ", ".
    listOf(name, company.orEmpty()).filter { it.isNotBlank() }.joinToString(", ")
}
