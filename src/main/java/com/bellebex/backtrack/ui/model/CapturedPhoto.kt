package com.bellebex.backtrack.ui.model

import android.graphics.Bitmap

/**
 * The full camera photo and the part of it inside the business card frame.
 */
data class CapturedPhoto(
    val originalBitmap: Bitmap,
    val croppedBitmap: Bitmap
)
