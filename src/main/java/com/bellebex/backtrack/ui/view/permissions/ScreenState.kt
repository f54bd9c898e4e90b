package com.bellebex.backtrack.ui.view.permissions

/**
 * Every permission starts as not granted until the first check.
 */
data class ScreenState(
    val isAudioCapturePermissionGranted: Boolean = false,
    val isCameraCapturePermissionGranted: Boolean = false,
    val isNotificationsPermissionGranted: Boolean = false
)
