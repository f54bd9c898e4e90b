/*
 * Tests the recording screen from Go through merge, upload and the share page, built on the
 * recording fixtures. awaitUploaded keeps handing started services to their bound instances until
 * ServerStandIn holds one uploaded recording. awaitSharePage forces a Compose layout and searches
 * the view tree until a WebView has loaded the share URL. The tests cover a signed-in Go, signing
 * in from the sheet after Go, and an upload that fails offline.
 */
package com.bellebex.backtrack.recording

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import com.bellebex.backtrack.*
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.ui.view.auth.SignInFragment
import com.bellebex.backtrack.ui.view.auth.util.decodeJWT
import com.bellebex.backtrack.util.getUrlWithRestoreSession
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ServerStandIn

@RunWith(BacktrackTestRunner::class)
class RecordingScreenTest {
    @get:Rule val rule = AppRule()

    /** Runs the services the screen started until the server holds the uploaded recording. */
    private fun awaitUploaded(): ServerStandIn.StoredRecording {
        // Services are run on every pass because starts can be queued later. singleOrNull is null
        // for zero or several recordings, so the wait also requires exactly one.
        waitUntil(60_000) { runStartedServices(); ServerStandIn.recordings().singleOrNull()?.uploaded != null }
        return ServerStandIn.recordings().single()
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /**
     * Every Compose root in the tree, the view itself included.
     */
    private fun View.composeRoots(): List<ViewRootForTest> = listOfNotNull(this as? ViewRootForTest) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).composeRoots() } } ?: emptyList())

    /** Robolectric draws no frames, so Compose's layout after a recomposition is run as its test rule does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun View.awaitSharePage(shortId: String) {
        // Built with the same helper the app uses for its share URL.
        val url = app.getString(R.string.api_base_url).getUrlWithRestoreSession("/share/$shortId", true, true)
        waitUntil {
            composeRoots().forEach { it.measureAndLayoutForTest() }
            // While no WebView exists the comparison is false and the wait goes on.
            webView()?.let { shadowOf(it).lastLoadedUrl } == url
        }
    }

    @Test
    fun afterGoTheScreenShowsMergeAndUploadThenTheSharePageAndDoneGoesBack() {
        signIn()
        // Two segments of 1.0 s and 1.5 s should merge into 2.5 s of audio.
        val dir = recordingDir("jane@example.com", listOf(1.0, 1.5))
        val activity = captureScreen()
        val nav = activity.go()
        val screen = activity.currentFragment.requireView()

        val stored = awaitUploaded()
        assertEquals("jane@example.com", stored.title)
        assertEquals(listOf<Byte>(-1, -40), stored.thumbnail.take(2))
        // Written to a file so ffprobe can measure its duration.
        val audio = File(app.cacheDir, "uploaded.mp3").apply { writeBytes(stored.uploaded!!) }
        // A tolerance of 0.25 s either side of the 2.5 s sum.
        assertEquals(2.5, audioSeconds(audio), 0.25)
        screen.awaitSharePage(stored.shortId)
        // The local recording directory is deleted once the upload is done.
        waitUntil { !dir.exists() }

        screen.clickComposeText("Done")
        idle()
        assertEquals(R.id.countdownFragment, nav.currentDestination?.id)
        awaitEvent("Recording view done (android)")
    }

    @Test
    fun signingInFromTheSheetStillMergesAndUploadsTheCardSubmittedBefore() {
        val dir = recordingDir("jane@example.com")
        val activity = captureScreen()
        val nav = activity.go()
        // Signed out, Go adds the sign-in sheet as a child fragment of the nav host.
        val sheet = activity.navHost.childFragmentManager.fragments.filterIsInstance<SignInFragment>().single()
        // Not stored, so the session comes only through the sheet's onSuccess.
        val token = signIn(store = false)
        // The User is built from the token's id and email claims; !! fails if either is missing.
        sheet.onSuccess(decodeJWT(token).let { User(it["id"]!!, token, it["email"]!!) })
        idle()

        assertEquals(R.id.recordingFragment, nav.currentDestination?.id)
        val stored = awaitUploaded()
        assertEquals("jane@example.com", stored.title)
        activity.currentFragment.requireView().awaitSharePage(stored.shortId)
        waitUntil { !dir.exists() && row(dir.name) == null }
    }

    @Test
    fun anUploadErrorShowsItsDialogAndOkGoesBack() {
        signIn()
        recordingDir("jane@example.com")
        val nav = captureScreen().go()
        // Going offline after Go makes the upload fail.
        setOnline(false)

        // Services keep being run until the error dialog shows.
        waitUntil(60_000) { runStartedServices(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue("${shadowOf(dialog).message}".contains("not connected to the internet"))
        // OK returns the user to the countdown screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.countdownFragment, nav.currentDestination?.id)
    }
}
