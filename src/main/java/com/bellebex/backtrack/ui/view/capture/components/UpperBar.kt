/*
 * Lays out the capture screen's top row: the History text, the elapsed recording time, and the
 * settings icon button. The time comes from the bound recorder service's LiveData. It is capped at
 * the backtrack length and formatted as minutes and seconds. Both buttons only call the lambdas
 * passed in.
 */
package com.bellebex.backtrack.ui.view.capture.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel

/**
 * History button, the recorded time against the backtrack length (e.g. "2:05 / 5:00", never past
 * the length), and the settings button.
 */
@Composable
fun UpperBar(
    captureViewModel: CaptureViewModel,
    recordingService: AudioRecorderService?,
    backtrackLengthMin: Int,
    onHistoryButtonClicked: () -> Unit,
    onSettingsButtonClicked: () -> Unit
) {
    // 0 until the service is bound and has counted its first second
    val elapsedSeconds = recordingService?.recordingElapsedTime?.observeAsState(0)?.value ?: 0
    // Caps the display at the full length: with 5 minutes, 400 elapsed seconds show as 300, which
    // reads "5:00 / 5:00".
    val shownSeconds = elapsedSeconds.coerceAtMost(backtrackLengthMin * 60)

    // SpaceBetween puts History at the start, the settings button at the end, and the time between
    // them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "History",
            modifier = Modifier.clickable { onHistoryButtonClicked() },
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = lexendDecaFamily
        )
        // Seconds are zero-padded and the length always ends in :00. For example, 65 seconds
        // against 3 minutes reads "1:05 / 3:00".
        Text(
            text = "%d:%02d / %d:00".format(shownSeconds / 60, shownSeconds % 60, backtrackLengthMin),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = lexendDecaFamily
        )
        IconButton(
            onClick = onSettingsButtonClicked,
            content = UpperBarSingletons.settingsIcon
        )
    }
}
