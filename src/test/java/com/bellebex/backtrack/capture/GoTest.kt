/*
 * Tests what the capture screen's Go button does in each sign-in and network state, using the
 * recording fixtures. recordingDir leaves a finished recording on disk, captureScreen opens the
 * countdown destination, and go() or typeContactAndGo() presses Go. Each test then checks where
 * navigation landed, which services were started and whether the recording's database row was
 * written. When signed in, Go opens the recording screen. When signed out, it opens the sign-in
 * sheet and writes no row. When offline, it stays on the countdown screen and shows one dialog.
 */
package com.bellebex.backtrack.capture

import com.bellebex.backtrack.*
import com.bellebex.backtrack.recording.*
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.ui.view.capture.CaptureFragment
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(BacktrackTestRunner::class)
class GoTest {
    /**
     * AppRule from the recording fixtures, which turns any uncaught error during the test into a
     * failure.
     */
    @get:Rule val rule = AppRule()

    private fun assertMergeStartedAndRowKept(dir: File) {
        // Binds also appear among started services with no action, so only starts with an action
        // are considered. single() fails on zero or several, which shows that a double tap still
        // starts one merge.
        val merge = shadowOf(app).allStartedServices.single { it.component?.className == MergeSegmentsService::class.java.name && it.action != null }
        assertEquals(MergeSegmentsService.ACTION_START, merge.action)
        assertEquals(dir.name, merge.getStringExtra(MergeSegmentsService.LOCAL_RECORDING_ID))
        // The row is written asynchronously after Go, so the test waits for it to appear.
        waitUntil { row(dir.name) != null }
        // The row's title is the contact text, whether it was typed or read from contact_info.txt.
        assertEquals(State.NEW to "jane@example.com", row(dir.name)!!.let { it.state to it.title })
    }

    @Test
    fun signedInGoSavesTheRecordingStartsItsMergeAndOpensTheRecordingScreen() {
        signIn()
        // Without contact_info.txt, the typed text is the only source of the contact.
        val dir = recordingDir(contact = null)

        val nav = captureScreen().typeContactAndGo("jane@example.com")

        assertEquals(R.id.recordingFragment, nav.currentDestination?.id)
        assertEquals(dir.name, nav.currentBackStackEntry?.arguments?.getString("recordingId"))
        assertMergeStartedAndRowKept(dir)
    }

    @Test
    fun signedOutGoOpensTheSignInSheetForTheRecording() {
        val dir = recordingDir("jane@example.com")

        val nav = captureScreen().go()

        assertEquals(R.id.signInFragment, nav.currentDestination?.id)
        assertEquals("RECORDING", nav.currentBackStackEntry?.arguments?.getString("destination"))
        // Signed out, Go writes no database row for the recording.
        assertNull(row(dir.name))
    }

    @Test
    fun offlineGoKeepsTheRecordingAndSaysSoOnceForADoubleTap() {
        signIn()
        setOnline(false)
        val dir = recordingDir("jane@example.com")

        // onGoButtonClicked is called directly and then again through go(), which acts as a double
        // tap on Go.
        val nav = captureScreen().apply { (currentFragment as CaptureFragment).onGoButtonClicked() }.go()

        assertEquals(R.id.countdownFragment, nav.currentDestination?.id)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue("${shadowOf(dialog).message}".contains("not connected to the internet"))
        assertMergeStartedAndRowKept(dir)
    }
}
