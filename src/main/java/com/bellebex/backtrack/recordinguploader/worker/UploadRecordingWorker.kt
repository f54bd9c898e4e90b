/*
 * Retries uploading recordings that the repository lists as failed, but only when the device has
 * internet. doWork blocks on the IO dispatcher and launches one child coroutine per failed
 * recording whose directory exists. Each child reads the contact info and the cropped image, asks
 * the repository to create a recording, and stores any returned short id. It then streams the
 * merged audio file to the returned signed URL. Upload callbacks either remove the local entry and
 * directory or mark it FAILED again.
 */
package com.bellebex.backtrack.recordinguploader.worker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.recordinguploader.UploadRecordingRequestBody
import com.bellebex.backtrack.repository.CreateRecordingParams
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.repository.UploadRecordingParams
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.getRecordingDirectory
import com.bellebex.backtrack.util.isInternetAvailable
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class UploadRecordingWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    private val repository = RecordingRepository()
    private val analytics = Analytics()

    override fun doWork(): Result {
        // Without connectivity the work fails at once and the repository is never queried.
        return if (isInternetAvailable(applicationContext)) {
            // runBlocking returns only after every child coroutine finishes, including those
            // launched inside createRecording, so Result.success follows all attempts.
            runBlocking(Dispatchers.IO) {
                val failedRecordings = repository.getFailedRecordings()
                failedRecordings.forEach { recordingToUpload ->
                    launch {
                        // A null or missing directory is passed over without any state change.
                        val directory = applicationContext.filesDir.getRecordingDirectory(recordingToUpload.id)
                        directory?.let {
                            if (directory.exists()) {
                                createRecording(directory)
                            }
                        }
                    }
                }
            }
            // Success is returned even when individual uploads fail, because each coroutine
            // catches and prints its own exceptions.
            Result.success()
        } else {
            Result.failure()
        }
    }

    private fun CoroutineScope.createRecording(
        recordingDirectory: File,
    ) {

        val sharedPrefsManager = EncryptedSharedPrefsManager(applicationContext)

        // With no stored token, this returns before launching anything, so the recording stays
        // untouched.
        val authToken = sharedPrefsManager.getToken() ?: return

        // The coroutine is launched in the receiver scope, which keeps it a child of the
        // runBlocking scope above.
        launch {
            val recordingFile = File(recordingDirectory, "recording_merged_segments.mp3")

            try {
                val contactInfoFile = File(recordingDirectory, "contact_info.txt")
                // A missing contact file makes readText throw; the catch below prints the error
                // and the recording keeps its current state.
                val contactInfo = contactInfoFile.readText()

                val base64Image = getBase64Image(recordingDirectory.path) ?: return@launch

                val createRecordingParams = CreateRecordingParams(authToken, "mp4", "screen_share", contactInfo, base64Image)
                val response = repository.createRecording(createRecordingParams)


                // The directory name serves as the recording id when saving the short id.
                response.recording?.apply {
                    this.shortId?.let {
                        repository.updateRecordingShortId(recordingDirectory.name, it)
                    }
                }

                // If the response has no signed URL, no upload happens and the directory is kept.
                response.signedUrl?.let { signedUrl ->
                    uploadRecording(signedUrl, recordingFile, recordingDirectory)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Decodes cropped_image.jpg from the directory and re-encodes it as JPEG at quality 100. The
     * bytes are returned as a standard Base64 string with no line breaks.
     */
    private fun getBase64Image(filePath: String): String? {
        val imagePath = "$filePath/cropped_image.jpg"
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val imageBytes = stream.toByteArray()
        return Base64.getEncoder().encodeToString(imageBytes)
    }

    private suspend fun uploadRecording(signedUrl: String, recordingFile: File, recordingDirectory: File) {
        try {
            val params = UploadRecordingParams(
                signedUrl = signedUrl,
                requestBody = UploadRecordingRequestBody(
                    recordingFile,
                    object : UploadRecordingRequestBody.UploadRecordingCallback {
                        override fun onProgressUpdate(percentage: Int) {

                        }
                    }
                ),
                onSuccess = {
                    //Upload success
                    repository.deleteRecording(recordingDirectory.name)
                    recordingDirectory.deleteRecursively()
                    analytics.trackRecordingUploadSuccess()
                }, onFailure = {
                    //Upload Failed
                    repository.updateRecordingState(recordingDirectory.name, State.FAILED)
                }
            )

            // Cleanup depends on which of the onSuccess or onFailure callbacks in params is
            // invoked. Exceptions thrown by this call itself are only printed.
            repository.uploadRecording(params)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
