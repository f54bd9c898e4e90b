/*
 * Merges a recording's audio segment files into one MP3 with FFmpeg, then hands the recording to
 * the upload service. An ACTION_START intent resolves the recording directory, and the merge then
 * runs on an IO coroutine. A child coroutine posts simulated progress to a LiveData until the
 * merge sets the shared isMergeFinished flag. Bound clients reach the service through LocalBinder
 * to observe that progress.
 */
package com.bellebex.backtrack.segments.service

import android.app.Service
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.getRecordingDirectory
import com.bellebex.backtrack.util.getRecordingSegmentFiles
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MergeSegmentsService : Service() {

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"

        const val LOCAL_RECORDING_ID = "LOCAL_RECORDING_ID"
    }

    /**
     * Stored in minutes and converted to milliseconds, e.g. 5 min gives 5 * 60 * 1000 = 300000. It
     * is lazy, so it is first read inside the merge loop, after the service has a context.
     */
    private val backtrackMaxLengthMs by lazy {
        EncryptedSharedPrefsManager(applicationContext).getBacktrackLengthMin() * 60 * 1000
    }
    /**
     * Written from background coroutines, so only postValue is used on it.
     */
    private val _progressPercentage = MutableLiveData<Int>()
    val progressPercentage: LiveData<Int> = _progressPercentage

    private val analytics = Analytics()

    private val binder = LocalBinder()
    inner class LocalBinder : Binder() {
        fun getService(): MergeSegmentsService = this@MergeSegmentsService
    }

    /**
     * Shared between the merge coroutine, which writes it, and postFakeProgress, which polls it.
     * It is reset to false at the start of each merge.
     */
    internal var isMergeFinished: Boolean = false

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() = stop().also { super.onDestroy() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // If the directory lookup yields null, no merge starts.
            ACTION_START -> start(intent.getStringExtra(LOCAL_RECORDING_ID))
            ACTION_STOP -> stop()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun start(recordingId: String? = null) {
        filesDir.getRecordingDirectory(recordingId)?.let { dir -> mergeRecordingSegments(dir) }
    }

    private fun stop() = stopSelf()

    private fun mergeRecordingSegments(recordingDirectory: File) {
        isMergeFinished = false
        CoroutineScope(Dispatchers.IO).launch {
            // Runs alongside the merge in the same scope and stops once isMergeFinished turns
            // true.
            launch { postFakeProgress() }

            val segments = getRecordingSegmentFiles(recordingDirectory.path)
            var limitedDuration = 0
            var limitedCount = 0
            // Take segments until their total duration reaches the backtrack length
            run limit@{
                // Example: with a limit of 300000 ms and four 120000 ms segments, the total
                // reaches 360000 after the third, so limitedCount is 3. If the limit is never
                // reached, every segment is counted. A missing duration counts as 0.
                segments.forEachIndexed { index, file ->
                    val durationMs = MediaMetadataRetriever().run {
                        setDataSource(file.path)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
                            .also { release() } ?: 0
                    }
                    limitedDuration += durationMs
                    limitedCount = index + 1
                    if (limitedDuration >= backtrackMaxLengthMs) return@limit
                }
            }
            // An empty segment list leaves limitedCount at 0, which gives an empty sublist.
            val limitedSegments = segments.subList(0, limitedCount)

            val mergedFile = File(recordingDirectory, "recording_merged_segments.mp3")

            // The -y flag overwrites an existing merged file. For three inputs the filter reads
            // concat=n=3:v=0:a=1, which means three inputs, no video stream and one audio stream.
            val mergeCommand = StringBuilder().apply {
                append("-y ")
                // Add input files in the correct order
                limitedSegments.reversed().forEach { append("-i ${it.path} ") }
                // Use the 'concat' filter to properly concatenate the input streams
                append("-filter_complex concat=n=${limitedSegments.size}:v=0:a=1 ")
                append("-codec:a libmp3lame ")
                // Specify the output file
                append("${mergedFile.path} ")
            }
            // Blocks this IO coroutine until FFmpeg returns.
            val session = FFmpegKit.execute(mergeCommand.toString())

            // delete all the other segments, only once they are merged
            if (ReturnCode.isSuccess(session.returnCode)) launch {
                // This deletes every segment, including those beyond the limit. It runs only after
                // the FFmpeg call has returned.
                segments.forEach { file -> file.delete() }
            }

            // Set whatever FFmpeg returned, so the progress loop ends and the upload still starts.
            isMergeFinished = true

            startUploadService(recordingDirectory.name)
        }
    }

    /**
     * Each step adds 1 to 9, because the upper bound of nextInt is exclusive, and caps the result
     * at 100, every 500 ms. 100 is always posted when the loop ends.
     */
    internal suspend fun postFakeProgress() {
        var fakeProgress = 0
        while (!isMergeFinished && fakeProgress < 100) {
            fakeProgress = Random.nextInt(fakeProgress + 1, fakeProgress + 10).coerceAtMost(100)
            _progressPercentage.postValue(fakeProgress)
            delay(500)
        }

        _progressPercentage.postValue(100)
    }

    /**
     * The recording directory's name serves as the local recording id.
     */
    internal fun startUploadService(localRecordingId: String) {
        analytics.trackRecordingUploadStartedFromCapture()

        val intent = Intent(this, UploadRecordingService::class.java).apply {
            action = UploadRecordingService.ACTION_START
            putExtra(UploadRecordingService.LOCAL_RECORDING_ID, localRecordingId)
        }
        startService(intent)
    }
}
