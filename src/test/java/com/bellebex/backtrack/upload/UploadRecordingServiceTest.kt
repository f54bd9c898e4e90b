/*
 * Starts UploadRecordingService under Robolectric against ServerStandIn and checks the result on
 * both sides. On the server side it checks what gets stored; locally, whether the recording's
 * directory and database row are removed or kept, and what progress, short id and errors the
 * service posts. Each test signs in, builds a recording directory and puts a NEW row. It then
 * starts an upload and polls with waitUntil, because the service posts its results asynchronously.
 */
package com.bellebex.backtrack.upload

import android.content.Intent
import android.graphics.BitmapFactory
import com.bellebex.backtrack.*
import com.bellebex.backtrack.network.interceptor.NoNetworkException
import com.bellebex.backtrack.recording.*
import com.bellebex.backtrack.recordinguploader.service.UploadError
import com.bellebex.backtrack.recordinguploader.service.UploadProgress
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.storage.recording.State
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.server.ServerStandIn

@RunWith(BacktrackTestRunner::class)
class UploadRecordingServiceTest {
    @get:Rule val rule = AppRule()

    /**
     * Collects every error posted by services started through upload. JUnit makes a new instance
     * for each test, so the list starts empty each time.
     */
    private val errors = mutableListOf<UploadError>()

    /**
     * A null id leaves the extra out, which the last test uses to start an upload without naming a
     * recording.
     */
    private fun upload(id: String?): UploadRecordingService {
        val intent = Intent(app, UploadRecordingService::class.java).setAction(UploadRecordingService.ACTION_START)
        id?.let { intent.putExtra(UploadRecordingService.LOCAL_RECORDING_ID, it) }
        return Robolectric.buildService(UploadRecordingService::class.java, intent).create().startCommand(0, 1).get()
            .also { it.error.observeForever { e -> errors += e } }
    }

    @Test
    fun theRecordingIsCreatedWithContactAndThumbnailThenItsAudioIsPut() {
        signIn()
        val linkedIn = "https://www.linkedin.com/in/jane-doe"
        val dir = recordingDir(linkedIn, emptyList(), mergedSeconds = 1.0)
        putRow(dir.name, State.NEW)
        val audio = File(dir, MERGED).readBytes()
        val progress = mutableListOf<UploadProgress>()

        val service = upload(dir.name).also { it.progress.observeForever { p -> progress += p } }

        // A successful upload removes both the directory and the row.
        waitUntil { !dir.exists() && row(dir.name) == null }
        val stored = ServerStandIn.recordings().single()
        // A LinkedIn URL contact serves as both the title and the contact URL. In the last test,
        // an email contact gives a null contact URL.
        assertEquals(linkedIn to linkedIn, stored.title to stored.contactUrl)
        assertArrayEquals(audio, stored.uploaded)
        val thumbnail = BitmapFactory.decodeByteArray(stored.thumbnail, 0, stored.thumbnail.size)
        assertEquals(64 to 40, thumbnail.width to thumbnail.height)
        // The short id is posted asynchronously, so the test polls for it.
        waitUntil { service.shortId.value == stored.shortId }
        assertEquals(UploadProgress(dir.name, 100), progress.last())
        assertEquals(emptyList<UploadError>(), errors)
        awaitEvent("Recording upload success (android)")
    }

    @Test
    fun aFailedUploadKeepsTheRecordingWithItsShortIdMarksItFailedAndPostsTheError() {
        signIn()
        val dir = recordingDir("jane@example.com", emptyList())
        putRow(dir.name, State.NEW)

        val service = upload(dir.name)
        waitUntil { errors.isNotEmpty() && row(dir.name)?.state == State.FAILED }
        assertEquals(dir.name, errors.single().recordingId)
        // The recording was created on the server before the failure, and its short id stays on
        // the local row.
        assertEquals(ServerStandIn.recordings().single().shortId, row(dir.name)?.shortId)

        putRow(dir.name, State.NEW)
        // Calls uploadRecording directly, so a failing put on its own must also post an error,
        // mark the row FAILED and keep the directory.
        runBlocking { service.uploadRecording("${ServerStandIn.baseUrl}/upload/none?sig=x", File(dir, "contact_info.txt"), dir) }
        waitUntil { errors.size == 2 && row(dir.name)?.state == State.FAILED }
        assertEquals(dir.name, errors.last().recordingId)
        assertTrue(dir.exists())
    }

    @Test
    fun aRecordingWithoutItsContactPostsAnErrorAndCreatesNothing() {
        signIn()
        val dir = recordingDir(contact = null, emptyList(), mergedSeconds = 1.0)
        putRow(dir.name, State.NEW)

        upload(dir.name)
        waitUntil { errors.isNotEmpty() }
        assertEquals(dir.name, errors.single().recordingId)
        // Without a contact, nothing reaches the server and the directory is kept.
        assertTrue(ServerStandIn.recordings().isEmpty() && dir.exists())
    }

    @Test
    fun offlineTheGivenRecordingFailsAndWithoutAnIdTheFirstFailedOneIsRetried() {
        signIn()
        // Clears earlier failed rows, so that after the offline attempt this recording is the only
        // failed one, the one a start without an id must pick.
        runBlocking(Dispatchers.IO) { dao.getFailedRecordings().forEach { dao.deleteRecording(it.id) } }
        val dir = recordingDir("jane@example.com", emptyList(), mergedSeconds = 1.0)
        putRow(dir.name, State.NEW)
        setOnline(false)

        upload(dir.name)
        waitUntil { errors.isNotEmpty() && row(dir.name)?.state == State.FAILED }
        assertEquals(dir.name, errors.single().recordingId)
        // While offline, the posted error must be a NoNetworkException.
        assertTrue(errors.single().error is NoNetworkException)

        setOnline(true)
        upload(null)
        waitUntil { !dir.exists() && row(dir.name) == null }
        val stored = ServerStandIn.recordings().single()
        assertEquals("jane@example.com" to null, stored.title to stored.contactUrl)
    }
}
