package com.bellebex.backtrack.audiorecorder

import android.content.Context
import android.media.MediaRecorder
import com.bellebex.backtrack.util.SEGMENT_FILE_PREFIX
import java.io.File

/**
 * Records the microphone into segment files of at most one minute. Each start makes a new
 * recording directory under filesDir, named by the start time in millis (13 digits), so the
 * newest directory sorts highest as a string.
 */
class BacktrackAudioRecorder(private val context: Context) {

    private var mediaRecorder: MediaRecorder? = null
    private var recordingDirectory: File? = null

    fun start() {
        recordingDirectory =
            File(context.filesDir, System.currentTimeMillis().toString()).apply { mkdirs() }
        startSegment()
    }

    fun stop() {
        mediaRecorder?.run {
            stop()
            release()
        }
        mediaRecorder = null
    }

    fun isRecording(): Boolean = mediaRecorder != null

    /**
     * When a segment reaches its maximum length the recorder finishes that file by itself; it is
     * then released and the next segment starts.
     */
    @Suppress("DEPRECATION")
    private fun startSegment() {
        val segmentFile =
            File(recordingDirectory, "$SEGMENT_FILE_PREFIX${System.currentTimeMillis()}.m4a")
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(segmentFile.path)
            setMaxDuration(SEGMENT_LENGTH_MS)
            setOnInfoListener { recorder, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    recorder.release()
                    startSegment()
                }
            }
            prepare()
            start()
        }
    }

    private companion object {
        const val SEGMENT_LENGTH_MS = 60_000
    }
}
