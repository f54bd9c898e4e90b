/*
 * Tests AudioRecorderService under Robolectric, with MediaRecorder shadowed by RecorderSpy so
 * every started recorder lands in a shared list. The test starts the service with ACTION_START and
 * checks its foreground notification and channel, its timestamp-named recording directory, and the
 * first recorder's source and output path. It then fires the max-duration info event to roll over
 * to a second segment, waits for the elapsed-time counter, and sends ACTION_STOP to the same
 * instance.
 */
package com.bellebex.backtrack.record

import android.content.Intent
import android.media.MediaRecorder
import androidx.core.app.NotificationManagerCompat
import com.bellebex.backtrack.*
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.recording.AppRule
import com.bellebex.backtrack.util.SEGMENT_FILE_PREFIX
import com.bellebex.backtrack.util.getRecordingDirectory
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaRecorder

/** Robolectric's MediaRecorder, also listing the recorders started, since it writes no file. */
@Implements(MediaRecorder::class)
class RecorderSpy : ShadowMediaRecorder() {
    /**
     * Robolectric injects the MediaRecorder this shadow belongs to; it is passed as the recorder
     * argument of onInfo.
     */
    @RealObject lateinit var recorder: MediaRecorder

    @Implementation
    public override fun start() {
        // super.start() keeps the shadow's state tracking, which moves to STATE_RECORDING.
        super.start()
        started += this
    }

    /**
     * Static and shared across tests, so a test must clear it before use.
     */
    companion object { val started = mutableListOf<RecorderSpy>() }
}

/**
 * Replaces Robolectric's default MediaRecorder shadow with RecorderSpy for this class.
 */
@RunWith(BacktrackTestRunner::class)
@Config(shadows = [RecorderSpy::class])
class AudioRecorderServiceTest {
    @get:Rule val rule = AppRule()

    private fun intent(action: String) = Intent(app, AudioRecorderService::class.java).setAction(action)

    @Test
    fun startRecordsSegmentsIntoANewDirectoryInTheForegroundAndStopEndsIt() {
        RecorderSpy.started.clear()
        val before = System.currentTimeMillis()
        // create() and then startCommand(0, 1) deliver the start intent through onStartCommand
        // with start id 1.
        val controller = Robolectric.buildService(AudioRecorderService::class.java, intent(AudioRecorderService.ACTION_START))
            .create().startCommand(0, 1)
        val service = controller.get()

        assertEquals("backtrack_channel", shadowOf(service).lastForegroundNotification.channelId)
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel("backtrack_channel"))
        val dir = app.filesDir.getRecordingDirectory(null)!!
        // The directory name parses as epoch milliseconds taken during the start.
        assertTrue(dir.name.toLong() in before..System.currentTimeMillis())
        val first = RecorderSpy.started.single()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.state)
        assertEquals(MediaRecorder.AudioSource.MIC, first.audioSource)
        assertEquals(dir, File(first.outputPath).parentFile)
        assertTrue(File(first.outputPath).name.startsWith(SEGMENT_FILE_PREFIX))

        // A full segment is closed and the next one starts in the same directory.
        Thread.sleep(5)
        // Fires the event through the listener the service installed. The service releases this
        // recorder and starts a new one in the same directory.
        first.infoListener.onInfo(first.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        val second = RecorderSpy.started.last()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.state)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, second.state)
        assertEquals(dir, File(second.outputPath).parentFile)
        assertTrue(File(second.outputPath).name > File(first.outputPath).name)

        // A null value counts as 0.
        waitUntil { (service.recordingElapsedTime.value ?: 0) >= 2 }
        // At least 1900 ms had to pass for the counter to reach 2, so it cannot be advancing
        // faster than about one unit per second.
        assertTrue(System.currentTimeMillis() - before >= 1900)

        // withIntent delivers the stop to the same service instance, with start id 2.
        controller.withIntent(intent(AudioRecorderService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.state)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
