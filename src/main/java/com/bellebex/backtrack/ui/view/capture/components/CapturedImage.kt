package com.bellebex.backtrack.ui.view.capture.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel

/**
 * Shows the cropped card photo inside the frame, covering the tappable area. Tapping it drops the
 * photo, so the next tap on the card takes a new one.
 */
@Composable
fun CapturedImage(
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    bitmap: Bitmap,
    captureViewModel: CaptureViewModel
) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Business card photo",
        modifier = Modifier
            .offset(x, y)
            .size(width, height)
            .clip(RoundedCornerShape(BusinessCardCornerRadius))
            .clickable { captureViewModel.setCapturedPhotoBitmap(null) },
        contentScale = ContentScale.Crop
    )
}
