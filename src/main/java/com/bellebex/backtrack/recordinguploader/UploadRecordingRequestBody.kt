/*
 * OkHttp request body for a recording upload. contentLength is the file size, so the upload's
 * length is known in advance. Progress counts the bytes handed to the sink.
 */
package com.bellebex.backtrack.recordinguploader

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams [file] as audio/mpeg in 8 KiB chunks and reports the share sent so far, 0 to 100,
 * after each chunk.
 */
class UploadRecordingRequestBody(
    private val file: File,
    private val callback: UploadRecordingCallback
) : RequestBody() {

    interface UploadRecordingCallback {
        fun onProgressUpdate(percentage: Int)
    }

    override fun contentType(): MediaType = "audio/mpeg".toMediaType()

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val length = file.length()
        val buffer = ByteArray(8 * 1024)
        var uploaded = 0L
        file.inputStream().use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                // Integer percent of the bytes written so far: 4,096 of 16,384 bytes gives 25, and
                // the last chunk gives 100. For an empty file the first read returns -1, so this
                // division never runs.
                callback.onProgressUpdate((uploaded * 100 / length).toInt())
                read = input.read(buffer)
            }
        }
    }
}
