/*
 * Runs MergeSegmentsService under Robolectric on a prepared recording directory and checks what
 * the merge leaves behind: the merged file's real length and loudness, which segment files remain,
 * the order of the posted progress and the upload service it starts next. Segment durations are
 * fed to ShadowMediaMetadataRetriever, so each test states how long each segment is. Each test
 * then calls merge, which returns only once progress has reached 100 and a service start is
 * queued, so the assertions after it see a finished run.
 */
package com.bellebex.backtrack.segments

import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import com.bellebex.backtrack.*
import com.bellebex.backtrack.recording.*
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.SEGMENT_FILE_PREFIX
import com.bellebex.backtrack.util.getRecordingSegmentFiles
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(BacktrackTestRunner::class)
class MergeSegmentsServiceTest {
    @get:Rule val rule = AppRule()

    /** Merges [dir] through the service's start intent; returns the progress it posted. */
    private fun merge(dir: File): List<Int> {
        val intent = Intent(app, MergeSegmentsService::class.java).setAction(MergeSegmentsService.ACTION_START)
            .putExtra(MergeSegmentsService.LOCAL_RECORDING_ID, dir.name)
        val service = Robolectric.buildService(MergeSegmentsService::class.java, intent).create().startCommand(0, 1).get()
        val progress = mutableListOf<Int>()
        // Observing after the start still catches progress posted earlier, because LiveData hands
        // a new observer its latest value.
        service.progressPercentage.observeForever { progress += it }
        // peekNextStartedService leaves the start in the queue, so a test can still take it
        // afterwards with nextStartedService.
        waitUntil(60_000) { progress.lastOrNull() == 100 && shadowOf(app).peekNextStartedService() != null }
        return progress
    }

    /**
     * Finds the loudest level between from and from + seconds by running ffmpeg's volumedetect
     * into a null output and reading the number after "max_volume:". The !! throws if that line is
     * missing.
     */
    private fun maxVolumeDb(file: File, from: Double, seconds: Double) =
        Regex("max_volume: (\\S+) dB").find(ffmpeg("-ss", "$from", "-t", "$seconds", "-i", file.path, "-af", "volumedetect", "-f", "null", "-"))!!
            .groupValues[1].toDouble()

    @Test
    fun theNewestFiveMinutesAreMergedIntoOneMp3AndTheUploadStarts() {
        val dir = recordingDir("jane@example.com", List(6) { 1.0 })
        // Every segment states 60 000 ms, so five of the six fill the five-minute length and the
        // oldest is left out, yet all six files must be gone afterwards.
        getRecordingSegmentFiles(dir.path).forEach { ShadowMediaMetadataRetriever.addMetadata(it.path, METADATA_KEY_DURATION, "60000") }

        val progress = merge(dir)

        assertEquals(5.0, audioSeconds(File(dir, MERGED)), 0.25)
        assertEquals(emptyList<File>(), getRecordingSegmentFiles(dir.path))
        // This holds only if the progress values never went down.
        assertEquals(progress.sorted(), progress)
        val upload = shadowOf(app).nextStartedService
        assertEquals(UploadRecordingService::class.java.name, upload.component?.className)
        assertEquals(UploadRecordingService.ACTION_START, upload.action)
        assertEquals(dir.name, upload.getStringExtra(UploadRecordingService.LOCAL_RECORDING_ID))
    }

    @Test
    fun aFailedMergeKeepsTheSegments() {
        val dir = recordingDir("jane@example.com")
        // The timestamp 9 ms past now makes this unreadable file the newest segment by name.
        val broken = File(dir, "${SEGMENT_FILE_PREFIX}${System.currentTimeMillis() + 9}.m4a").apply { writeText("not audio") }

        merge(dir)

        // Both segment files must survive the failure, the broken one included.
        assertEquals(2, getRecordingSegmentFiles(dir.path).size)
        assertTrue(broken.exists())
    }

    @Test
    fun segmentsAreTakenNewestFirstUntilTheSetLengthIsReachedAndJoinedInTimeOrder() {
        EncryptedSharedPrefsManager(app).putBacktrackLengthMin(1)
        val dir = recordingDir("jane@example.com", emptyList())
        // Oldest to newest (seconds, volume, stated duration): left out, kept, silent, unreadable duration.
        val start = System.currentTimeMillis()
        // With a one-minute length, the expected 6 s is 3 + 2 + 1 real seconds, so the three
        // newest are kept and the oldest is dropped. Joined oldest first, they give 1 s of tone, 2
        // s of silence and 3 s of tone.
        listOf(Triple(1.0, 1, 30_000), Triple(1.0, 1, 30_000), Triple(2.0, 0, 40_000), Triple(3.0, 1, null))
            .forEachIndexed { i, (seconds, volume, durationMs) ->
                val segment = File(dir, "segment_${start + i}.m4a")
                tone(segment, seconds, volume)
                durationMs?.let { ShadowMediaMetadataRetriever.addMetadata(segment.path, METADATA_KEY_DURATION, "$it") }
            }

        merge(dir)

        val merged = File(dir, MERGED)
        assertEquals(6.0, audioSeconds(merged), 0.25)
        // The window from 1.3 to 2.7 s lies inside the silent part (1 to 3 s), and the window from
        // 3.5 to 5.5 s lies inside the last tone (3 to 6 s).
        assertTrue(maxVolumeDb(merged, 1.3, 1.4) < -60)
        assertTrue(maxVolumeDb(merged, 3.5, 2.0) > -20)
    }
}
