package com.bellebex.backtrack.util

import java.io.File

/**
 * Prefix of the audio segment files BacktrackAudioRecorder writes; the rest of the name is the
 * start time in millis, so name order is time order.
 */
const val SEGMENT_FILE_PREFIX = "segment_"

/**
 * An id gives its directory under this root, existing or not. A null id gives the newest recording
 * directory (the highest name), or null when there is none.
 */
fun File.getRecordingDirectory(recordingId: String?): File? {
    if (recordingId != null) return File(this, recordingId)
    return listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.name }?.firstOrNull()
}

/**
 * The audio segments in the recording directory at [path], newest first.
 */
fun getRecordingSegmentFiles(path: String): List<File> {
    return File(path).listFiles()
        ?.filter { it.name.startsWith(SEGMENT_FILE_PREFIX) }
        ?.sortedByDescending { it.name }
        ?: emptyList()
}
