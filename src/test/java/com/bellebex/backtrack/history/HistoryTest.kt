/*
 * Tests the history screen and HistoryViewModel against ServerStandIn and the local recordings
 * database. setUp keeps Mixpanel events local, starts the server, empties every table and grants
 * the app's permissions, and tearDown stops the server. signInAndRecord creates recordings on the
 * server through the app's own sign-in and repository. local() inserts database rows in a chosen
 * state. openHistory launches MainActivity, navigates to history and waits until an expected title
 * has been laid out. The tests cover row order, the Share, Upload, Export and Close actions, the
 * offline case, and paging by offset.
 */
package com.bellebex.backtrack.history

import com.bellebex.backtrack.setOnline
import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.awaitEvent
import com.bellebex.backtrack.keepMixpanelEventsLocal
import com.bellebex.backtrack.app
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.clickContentDescription
import com.bellebex.backtrack.composeTexts
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.repository.CreateRecordingParams
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.storage.recording.Recording
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.storage.recording.getDatabase
import com.bellebex.backtrack.ui.view.auth.SignInViewModel
import com.bellebex.backtrack.ui.view.history.ExportWebViewFragment
import com.bellebex.backtrack.ui.view.history.HistoryViewModel
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.waitUntil
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ServerStandIn

@RunWith(BacktrackTestRunner::class)
@OptIn(ExperimentalComposeUiApi::class)
class HistoryTest {
    /**
     * Set only by openHistory, so screen and destination may be read only after it has run.
     */
    private lateinit var activity: MainActivity
    /**
     * Re-read on each access, so after navigation it returns the new fragment's view.
     */
    private val screen get() = activity.currentFragment.requireView()
    private val destination get() = activity.navHost.navController.currentDestination?.id

    @Before
    fun setUp() {
        keepMixpanelEventsLocal()
        ServerStandIn.start()
        // Room does not allow clearAllTables on the main thread, so it runs on the IO dispatcher.
        runBlocking(Dispatchers.IO) { getDatabase(app).clearAllTables() }
        // Granted up front: as PermissionsTest shows, without these permissions MainActivity opens
        // the permissions screen instead.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        ServerStandIn.stop()
    }

    /** Signs in through the app's Google verify call, stores the session and creates [titles] on the server; returns their short ids. */
    private fun signInAndRecord(titles: List<String>): List<String> = runBlocking {
        val signIn = SignInViewModel(app)
        // Signs in through the server's Google verify path; user!! fails if no user came back.
        signIn.googleAuth("google-id-token", "ann@example.com", "Ann")
        val user = signIn.uiState.user!!
        // Stores the token and user id so the app treats the session as signed in.
        EncryptedSharedPrefsManager(app).apply { putToken(user.token); putUserId(user.id) }
        // Creates one server recording per title, in list order, so the returned short ids line up
        // index by index with titles.
        titles.map { RecordingRepository().createRecording(CreateRecordingParams(user.token, "mp3", "audio", it, "/9j/2Q==")).recording!!.shortId!! }
    }

    /**
     * Each call gets a random UUID id, and the row is inserted before the function returns; the
     * Recording itself is returned so a test can use its id.
     */
    private fun local(title: String, state: State) = Recording(UUID.randomUUID().toString(), title, createdAt = "2024-05-01T10:00:00Z", state = state)
        .also { runBlocking(Dispatchers.IO) { getDatabase(app).getRecordingsDao().insertRecordings(listOf(it)) } }

    private fun openHistory(shown: String): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navHost.navController.navigate(R.id.historyFragment)
        // The list loads asynchronously, so the test waits until the expected title has been laid
        // out.
        waitUntil { shown in screen.laidOutTexts() }
        return screen
    }

    /** Compose lays out new list rows when it draws, which Robolectric does not: lay out, then read the texts. */
    private fun View.laidOutTexts(): List<String> {
        ((this as ViewGroup).getChildAt(0) as ViewRootForTest).measureAndLayoutForTest()
        // The cast assumes the fragment view's first child is the Compose root.
        return composeTexts()
    }

    @Test
    fun failedRecordingsComeFirstThenTheServersNewestFirstAndATapOpensOne() {
        setOnline(true)
        val shortIds = signInAndRecord(listOf("Older talk", "Newer talk"))
        local("Failed talk", State.FAILED)
        val texts = openHistory("Older talk").laidOutTexts()
        // Filtering on " talk" drops headers and button labels. Local failed rows come first, then
        // server rows newest first, so "Newer talk" comes before "Older talk".
        assertEquals(listOf("Failed talk", "Newer talk", "Older talk"), texts.filter { it.endsWith(" talk") })

        screen.clickComposeText("Newer talk")
        idle()
        assertEquals(R.id.recordingFragment, destination)
        // shortIds[1] belongs to "Newer talk", the second title created.
        assertEquals(shortIds[1], activity.currentFragment.requireArguments().getString("recordingShortId"))
    }

    @Test
    fun shareUploadExportAndCloseDoTheirJobs() {
        setOnline(true)
        val shortId = signInAndRecord(listOf("Server talk")).single()
        val failed = local("Failed talk", State.FAILED)
        openHistory("Server talk").clickComposeText("Share")
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is api_base_url, then /share/, then the recording's short id.
        assertEquals("${app.getString(R.string.api_base_url)}/share/$shortId", send.getStringExtra(Intent.EXTRA_TEXT))

        screen.clickComposeText("Upload")
        // nextStartedService returns null once the queue is empty, which ends the sequence. last()
        // takes the newest start and fails if nothing was started.
        val upload = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(UploadRecordingService::class.java.name, upload.component?.className)
        assertEquals("ACTION_START", upload.action)
        // Upload targets the local failed row, identified by its database id.
        assertEquals(failed.id, upload.getStringExtra("LOCAL_RECORDING_ID"))

        screen.clickComposeText("Export")
        idle()
        assertTrue(activity.currentFragment is ExportWebViewFragment)
        // The export page's back control returns to history and logs the awaited event.
        screen.clickComposeText("< Audio History")
        idle()
        assertEquals(R.id.historyFragment, destination)
        awaitEvent("History export back button click (android)")

        screen.clickContentDescription("Close")
        idle()
        assertEquals(R.id.signInMandatoryFragment, destination)
    }

    @Test
    fun withTheServerOutOfReachLocalFailedThenUploadedRowsShowAndUploadAsksForInternet() {
        // Stops the server that setUp started, so every server call fails.
        ServerStandIn.stop()
        setOnline(false)
        local("Uploaded talk", State.UPLOADED)
        local("New talk", State.NEW)
        local("Failed talk", State.FAILED)
        val texts = openHistory("Uploaded talk").laidOutTexts()
        // The NEW row is not listed; the FAILED row comes before the UPLOADED one.
        assertEquals(listOf("Failed talk", "Uploaded talk"), texts.filter { it.endsWith(" talk") })

        screen.clickComposeText("Upload")
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No Internet Connection", shadowOf(dialog).title)
        // Draining every started service shows that no upload start was issued.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.action == "ACTION_START" })
    }

    @Test
    fun pagesFollowByOffsetUntilAShortPageAndRefreshStartsAgain() {
        setOnline(true)
        // Creates 25 server recordings, Talk 1 being the oldest and Talk 25 the newest.
        signInAndRecord((1..25).map { "Talk $it" })
        local("Failed talk", State.FAILED)
        val history = HistoryViewModel(app)
        // Waits for any load to finish before reading the items.
        fun titles(): List<String> {
            waitUntil { !history.uiState.isLoading }
            return history.uiState.items.map { it.title }
        }
        // The first page shows the failed row plus 20 server rows, Talk 25 down to Talk 6.
        assertEquals(listOf("Failed talk") + (25 downTo 6).map { "Talk $it" }, titles())
        // The next page starts at offset 20 and returns Talk 5 to Talk 1. Five rows are fewer than
        // a full page of 20, so endReached becomes true.
        history.loadNextItems()
        waitUntil { history.uiState.endReached }
        assertEquals(listOf("Failed talk") + (25 downTo 1).map { "Talk $it" }, titles())
        awaitEvent("History success (android)")

        signInAndRecord(listOf("Talk 26"))
        history.refresh()
        // Refresh starts again at offset 0. With Talk 26 added, the first page is Talk 26 down to
        // Talk 7, with the failed row still on top.
        assertEquals(listOf("Failed talk") + (26 downTo 7).map { "Talk $it" }, titles())
    }
}
