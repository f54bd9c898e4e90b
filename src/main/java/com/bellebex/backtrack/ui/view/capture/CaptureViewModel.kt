package com.bellebex.backtrack.ui.view.capture

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.storage.recording.Recording
import com.bellebex.backtrack.textrecognition.DetectedText
import com.bellebex.backtrack.ui.model.CapturedPhoto

/**
 * State of the capture screen: the photo of the card, and the contact info recognised by the
 * camera. Setters run on the main thread.
 */
class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    private val recordingRepository = RecordingRepository()

    // DetectedText is equal by text alone, so a state whose confidences rose would count as
    // unchanged and be dropped: every copy is stored
    var uiState by mutableStateOf(ScreenState(), referentialEqualityPolicy())
        private set

    private val _capturedPhotoBitmap = MutableLiveData<CapturedPhoto?>()
    val capturedPhotoBitmap: LiveData<CapturedPhoto?> = _capturedPhotoBitmap

    private val _mostConfidentContactInfo = MutableLiveData<String>()
    val mostConfidentContactInfo: LiveData<String> = _mostConfidentContactInfo

    /**
     * A photo arriving, or being dropped, ends any capture in progress.
     */
    fun setCapturedPhotoBitmap(capturedPhoto: CapturedPhoto?) {
        _capturedPhotoBitmap.value = capturedPhoto
        setIsTakingPhoto(false)
    }

    fun setIsTakingPhoto(isTakingPhoto: Boolean) {
        uiState = uiState.copy(isTakingPhoto = isTakingPhoto)
    }

    fun insertRecording(recording: Recording) {
        recordingRepository.insertRecording(recording)
    }

    /**
     * Keeps one entry per text, with the highest confidence seen for it, and posts the most
     * confident text of all.
     */
    fun addDetectedContactInfo(detectedContactInfo: List<DetectedText>) {
        val merged = (uiState.detectedContactInfo + detectedContactInfo)
            .groupBy { it.text }
            .map { (_, sameText) -> sameText.maxBy { it.confidence } }
        uiState = uiState.copy(detectedContactInfo = merged)
        merged.maxByOrNull { it.confidence }?.let { _mostConfidentContactInfo.value = it.text }
    }
}
