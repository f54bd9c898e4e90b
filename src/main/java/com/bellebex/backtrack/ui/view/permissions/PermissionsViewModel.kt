/*
 * Stores the grant results for audio capture, camera capture and notifications in one observable
 * ScreenState. PermissionsFragment keys a LaunchedEffect on that state, so a setter that changes a
 * flag triggers a fresh permission check.
 */
package com.bellebex.backtrack.ui.view.permissions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * Holds which permissions are granted; each setter replaces uiState with a copy, so the screen
 * recomposes.
 */
class PermissionsViewModel : ViewModel() {

    /**
     * Setting a flag to its current value gives an equal data-class copy. The default structural
     * policy of mutableStateOf treats that as no change, so nothing recomposes.
     */
    var uiState by mutableStateOf(ScreenState())
        private set

    fun setAudioCapturePermissionGranted(isGranted: Boolean) {
        uiState = uiState.copy(isAudioCapturePermissionGranted = isGranted)
    }

    fun setCameraCapturePermissionGranted(isGranted: Boolean) {
        uiState = uiState.copy(isCameraCapturePermissionGranted = isGranted)
    }

    fun setNotificationsPermissionGranted(isGranted: Boolean) {
        uiState = uiState.copy(isNotificationsPermissionGranted = isGranted)
    }
}
