/*
 * Uploads locally saved recordings from a started or bound Android service and reports progress,
 * errors and the assigned short id through LiveData that bound clients observe. A start intent
 * carrying a recording id runs start on an IO coroutine, which checks connectivity and picks a
 * recording directory. createRecording then registers the recording with the repository, using a
 * base64 cover image from getBase64Image, and passes the returned signed URL to uploadRecording.
 * On success uploadRecording removes the local entry and its files; on failure it marks the
 * recording FAILED so a later start without an id can retry it.
 */
package com.bellebex.backtrack.recordinguploader.service

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged

import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.network.interceptor.NoNetworkException
import com.bellebex.backtrack.recordinguploader.UploadRecordingRequestBody
import com.bellebex.backtrack.repository.CreateRecordingParams
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.repository.UploadRecordingParams
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.getRecordingDirectory
import com.bellebex.backtrack.util.isInternetAvailable

import io.sentry.Sentry

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each failure path posts an UploadError keyed by the recording directory's name, which doubles as
 * the local recording id.
 */
class UploadRecordingService : Service() {

    private val binder = LocalBinder()

    internal val repository = RecordingRepository()

    internal val _error = MutableLiveData<UploadError>()
    /**
     * distinctUntilChanged holds back a value that equals the previous one, so observers are not
     * told twice in a row about the same error.
     */
    val error: LiveData<UploadError> = _error.distinctUntilChanged()

    private val _progress = MutableLiveData<UploadProgress>()
    /**
     * The same filtering applies to progress, so repeated equal percentage updates are not
     * re-delivered.
     */
    val progress: LiveData<UploadProgress> = _progress.distinctUntilChanged()

    internal val _shortId = MutableLiveData<String?>()
    val shortId: LiveData<String?> = _shortId

    /**
     * Converts the stored minutes to milliseconds, for example 5 minutes becomes 300,000 ms. It is
     * lazy so applicationContext is read only after the service has its context.
     */
    private val backtrackMaxLengthMs: Int by lazy {
        EncryptedSharedPrefsManager(applicationContext).getBacktrackLengthMin() * 60_000
    }

    private val analytics = Analytics()

    companion object {
        const val LOCAL_RECORDING_ID = "LOCAL_RECORDING_ID"

        const val ACTION_START = "ACTION_START"

        const val ACTION_STOP = "ACTION_STOP"
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Lets a client in the same process bind and call the service directly, for example to observe
     * its LiveData.
     */
    inner class LocalBinder : Binder() {
        fun getService(): UploadRecordingService = this@UploadRecordingService
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    /**
     * An intent with no action or an unknown action changes nothing and only gets the superclass
     * return value.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra(LOCAL_RECORDING_ID))
            ACTION_STOP -> stop()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * With no network and no id, the coroutine returns without posting any error.
     */
    private fun start(localRecordingId: String? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!isInternetAvailable(applicationContext)) {
                localRecordingId?.let {
                    repository.updateRecordingState(it, State.FAILED)
                    _error.postValue(UploadError(recordingId = it, error = NoNetworkException()))
                }
                return@launch
            }

            // When an id has an existing directory object, the coroutine returns even if the
            // directory is absent on disk, so no failed recording is retried in that case.
            if (localRecordingId != null) {
                filesDir.getRecordingDirectory(localRecordingId)?.let { directory ->
                    if (directory.exists()) createRecording(directory)
                    return@launch
                }
            }
            // No id or no directory for it: retry the first failed recording instead
            repository.getFailedRecordings().firstOrNull()?.let {
                filesDir.getRecordingDirectory(it.id)?.let { directory ->
                    if (directory.exists()) createRecording(directory)
                }
            }
        }
    }

    private fun stop() {
        stopSelf()
    }

    private fun createRecording(recordingDirectory: File) {
        // Progress 0 is posted before the token check, so a missing token ends the upload silently
        // after progress has started.
        _progress.postValue(UploadProgress(recordingDirectory.name, 0))

        val token =
            EncryptedSharedPrefsManager(applicationContext).getToken() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            val recordingFile = File(recordingDirectory, "recording_merged_segments.mp3")
            try {
                val contactInfo = File(recordingDirectory, "contact_info.txt").readText()
                // The recording title comes from contact_info.txt. A missing file, or an image
                // that fails to decode, throws and ends up in the catch below.
                val base64Image = getBase64Image(recordingDirectory.path) ?: return@launch
                val params =
                    CreateRecordingParams(
                        token = token,
                        filetype = "mp4",
                        source = "screen_share",
                        name = contactInfo,
                        base64Image = base64Image
                    )

                val response = repository.createRecording(params)

                // The short id is posted to observers before it is saved against the local
                // recording.
                response.recording?.shortId?.let {
                    _shortId.postValue(it)
                    repository.updateRecordingShortId(recordingDirectory.name, it)
                }

                response.signedUrl?.let {
                    uploadRecording(it, recordingFile, recordingDirectory)
                }
            } catch (e: Exception) {
                Sentry.captureException(e)
                _error.postValue(UploadError(recordingId = recordingDirectory.name, error = e))
            }
        }
    }

    /**
     * Decodes cropped_image.jpg from the given directory, re-encodes it as JPEG at quality 100 and
     * returns the bytes as standard Base64.
     */
    internal fun getBase64Image(filesDir: String): String? {
        val imagePath = "$filesDir/cropped_image.jpg"
        val bitmap = BitmapFactory.decodeFile(imagePath)

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        return Base64.getEncoder().encodeToString(byteArray)
    }

    /**
     * Progress callbacks from the request body are posted per directory name, so observers can
     * tell concurrent uploads apart.
     */
    internal suspend fun uploadRecording(
        signedUrl: String,
        recordingFile: File,
        recordingDirectory: File
    ) {
        try {
            val callback = object : UploadRecordingRequestBody.UploadRecordingCallback {
                override fun onProgressUpdate(percentage: Int) {
                    _progress.postValue(UploadProgress(recordingDirectory.name, percentage))
                }
            }

            val requestBody = UploadRecordingRequestBody(recordingFile, callback)

            // The local entry and the directory are deleted only on success. On failure the entry
            // is kept as FAILED so start can find it again.
            val params = UploadRecordingParams(
                signedUrl = signedUrl,
                requestBody = requestBody,
                onSuccess = {
                    repository.deleteRecording(recordingDirectory.name)
                    recordingDirectory.deleteRecursively()
                    analytics.trackRecordingUploadSuccess()
                },
                onFailure = {
                    repository.updateRecordingState(recordingDirectory.name, State.FAILED)
                    _error.postValue(UploadError(recordingId = recordingDirectory.name, error = Exception()))
                }
            )

            repository.uploadRecording(params)
        } catch (e: Exception) {
            Sentry.captureException(e)
            repository.updateRecordingState(recordingDirectory.name, State.FAILED)
            _error.postValue(UploadError(recordingId = recordingDirectory.name, error = e))
        }
    }
}
