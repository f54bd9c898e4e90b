/*
 * Runs UploadRecordingWorker directly through TestListenableWorkerBuilder, so its result comes
 * back to the test without WorkManager scheduling it. The first test checks which failed
 * recordings the worker uploads and which rows it leaves alone. The second checks that the app
 * itself enqueued the work as periodic unique work that needs a network.
 */
package com.bellebex.backtrack.worker

import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.bellebex.backtrack.*
import com.bellebex.backtrack.recording.*
import com.bellebex.backtrack.recordinguploader.worker.UploadRecordingWorker
import com.bellebex.backtrack.storage.recording.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.ServerStandIn

@RunWith(BacktrackTestRunner::class)
class UploadRecordingWorkerTest {
    @get:Rule val rule = AppRule()

    private fun doWork() = TestListenableWorkerBuilder.from(app, UploadRecordingWorker::class.java).build().doWork()

    @Test
    fun everyFailedRecordingThatStillHasItsFilesIsUploadedAgainBeforeTheWorkEnds() {
        signIn()
        // The cases are two failed recordings with files, one NEW recording, a failed row with no
        // directory, and a failed recording with no contact.
        val failed = listOf("ann@example.com", "https://www.linkedin.com/in/bob").map { recordingDir(it, emptyList(), mergedSeconds = 1.0) }
        failed.forEach { putRow(it.name, State.FAILED) }
        val inProgress = recordingDir("new@example.com", emptyList(), mergedSeconds = 1.0).also { putRow(it.name, State.NEW) }
        // Appending "0" to an existing id gives a row that has no directory on disk.
        val gone = "${inProgress.name}0".also { putRow(it, State.FAILED) }
        val noContact = recordingDir(null, emptyList(), mergedSeconds = 1.0).also { putRow(it.name, State.FAILED) }

        assertEquals(Result.success(), doWork())

        // By the time doWork returns, the two uploaded recordings have lost their directories
        // while the one without a contact keeps its own. Their rows are polled next.
        assertTrue(failed.none { it.exists() } && noContact.exists())
        waitUntil { failed.none { row(it.name) != null } }
        val stored = ServerStandIn.recordings().sortedBy { it.title }
        assertEquals(listOf("ann@example.com", "https://www.linkedin.com/in/bob"), stored.map { it.title })
        assertEquals(listOf(null, "https://www.linkedin.com/in/bob"), stored.map { it.contactUrl })
        stored.forEach { assertNotNull(it.uploaded) }
        // Only the two failed recordings with files and a contact are uploaded, and the other
        // three rows keep their states.
        assertEquals(listOf(State.FAILED, State.NEW, State.FAILED), listOf(gone, inProgress.name, noContact.name).map { row(it)?.state })
        // Deletes the three rows this test leaves behind.
        runBlocking(Dispatchers.IO) { listOf(gone, inProgress.name, noContact.name).forEach { dao.deleteRecording(it) } }
    }

    @Test
    fun withoutANetworkTheWorkFailsAndTheAppHasScheduledItPeriodically() {
        setOnline(false)
        assertEquals(Result.failure(), doWork())

        // The app, not the test, enqueued this unique work, which must be periodic and require a
        // connected network.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_failed_recordings").get().single()
        assertNotNull(work.periodicityInfo)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
