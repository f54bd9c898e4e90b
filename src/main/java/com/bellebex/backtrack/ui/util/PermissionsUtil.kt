/*
 * Checks microphone, camera and, on Android 13 and later, notification permissions, returning true
 * only when every checked permission is granted. When a PermissionsViewModel is passed, each
 * result is mirrored into its uiState through the matching setter, so one call both refreshes
 * screen state and gives the overall answer.
 */
package com.bellebex.backtrack.ui.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.bellebex.backtrack.ui.view.permissions.PermissionsViewModel

/**
 * With the default null view model this is a pure check with no side effects.
 */
fun arePermissionsGranted(
	activity: Activity,
	viewModel: PermissionsViewModel? = null
): Boolean {
	val isAudioCapturePermissionGranted = isMicrophoneRecordingPermissionGranted(activity)
	// Writes only when the value differs, so unchanged results cause no update.
	if (viewModel != null && viewModel.uiState.isAudioCapturePermissionGranted != isAudioCapturePermissionGranted) {
		viewModel.setAudioCapturePermissionGranted(isAudioCapturePermissionGranted)
	}
	val isCameraCapturePermissionGranted = isCameraPermissionGranted(activity)
	if (viewModel != null && viewModel.uiState.isCameraCapturePermissionGranted != isCameraCapturePermissionGranted) {
		viewModel.setCameraCapturePermissionGranted(isCameraCapturePermissionGranted)
	}
	// POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices need just
	// microphone and camera, and the notification state is left untouched.
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		val isNotificationPermissionGranted = isNotificationPermissionGranted(activity)
		if (viewModel != null && viewModel.uiState.isNotificationsPermissionGranted != isNotificationPermissionGranted) {
			viewModel.setNotificationsPermissionGranted(isNotificationPermissionGranted)
		}
		// Every check has already run and synced, so the && here cannot skip a view model update.
		isNotificationPermissionGranted
				&& isAudioCapturePermissionGranted && isCameraCapturePermissionGranted
	} else {
		isAudioCapturePermissionGranted && isCameraCapturePermissionGranted
	}
}

private fun isNotificationPermissionGranted(activity: Activity) = isPermissionGranted(
	activity,
	Manifest.permission.POST_NOTIFICATIONS
)

private fun isMicrophoneRecordingPermissionGranted(activity: Activity) = isPermissionGranted(
	activity,
	Manifest.permission.RECORD_AUDIO
)

private fun isCameraPermissionGranted(activity: Activity) = isPermissionGranted(
	activity,
	Manifest.permission.CAMERA
)

/**
 * Any result other than PERMISSION_GRANTED counts as not granted.
 */
private fun isPermissionGranted(activity: Activity, permission: String): Boolean {
	return ContextCompat.checkSelfPermission(
		activity,
		permission
	) == PackageManager.PERMISSION_GRANTED
}
