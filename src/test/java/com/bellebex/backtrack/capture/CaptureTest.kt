/*
 * Checks the capture screen: its texts before and after the camera opens, and that typing keeps
 * the camera and the field. It checks that the recorder service's elapsed time shows in the bar,
 * and that History opens the sign-in sheet without a token and the history screen with one. It
 * checks that Settings opens settings, and the crop rectangle cut from the photo for the card
 * frame.
 */
package com.bellebex.backtrack.capture

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntRect
import androidx.lifecycle.ViewModelProvider
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.awaitCameraOpen
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.clickContentDescription
import com.bellebex.backtrack.composeTexts
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.permissions.AppRule
import com.bellebex.backtrack.recording.bound
import com.bellebex.backtrack.textField
import com.bellebex.backtrack.ui.view.capture.util.cropRect
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(BacktrackTestRunner::class)
class CaptureTest {
    @get:Rule
    val rule = AppRule()

    @Test
    fun captureOpensTheCameraForItsControlsAndShowsTheUpperBarWhoseButtonsOpenSignInHistoryAndSettings() {
        val activity = rule.launch().get()
        val nav = activity.navHost.navController
        nav.navigate(R.id.countdownFragment)
        idle()
        val view = activity.currentFragment.requireView()
        // Before the camera opens, the bar shows no time elapsed out of the default 5 minutes.
        assertTrue(view.composeTexts().containsAll(listOf("History", "0:00 / 5:00", "Initializing camera...")))
        activity.awaitCameraOpen()
        val controls = view.composeTexts()
        assertTrue(controls.containsAll(listOf("Scan card/QR or type email", "Email address or LinkedIn profile URL")))
        assertTrue(controls.any { it.endsWith("On Go, the last 5 minutes of audio will be saved.") })
        // Typing keeps the camera open, and with it the field and its text
        view.textField()[SemanticsActions.SetText].action!!(AnnotatedString("ann"))
        idle(3000)
        assertEquals("ann", view.textField()[SemanticsProperties.EditableText].text)

        // The microphone the screen started counts up in the bar
        val service = (bound(AudioRecorderService::class.java) as AudioRecorderService.LocalBinder).getService()
        // The first ACTION_START intent the screen sent is delivered as the service's first
        // command.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "ACTION_START" }
        assertEquals(AudioRecorderService::class.java.name, start.component?.className)
        service.onStartCommand(start, 0, 1)
        // Polled in real time until one second has been counted.
        waitUntil { "0:01 / 5:00" in view.composeTexts() }
        service.onStartCommand(Intent(AudioRecorderService.ACTION_STOP), 0, 2)

        view.clickComposeText("History")
        idle()
        // Without a token, History opens the sign-in sheet, told to go on to history.
        assertEquals(R.id.signInFragment, nav.currentDestination?.id)
        assertEquals("HISTORY", nav.currentBackStackEntry?.arguments?.getString("destination"))
        nav.popBackStack()
        // With a token set, the same button goes straight to history.
        ViewModelProvider(activity)[MainViewModel::class.java].setToken("token")
        view.clickComposeText("History")
        idle()
        assertEquals(R.id.historyFragment, nav.currentDestination?.id)
        nav.popBackStack()
        idle()
        // Settings is an icon, found by its content description.
        activity.currentFragment.requireView().clickContentDescription("Settings")
        idle()
        assertEquals(R.id.settingsFragment, nav.currentDestination?.id)
    }

    /**
     * cropRect takes the photo's width and height, the preview's width and height, then the
     * frame's left, top, width and height in the preview. In the first case the scale is 1000/500
     * = 2, so left 25 and top 44 become 50 and 88. The 450 by 253 frame becomes 900 by 506, so it
     * ends at 950 and 594.
     */
    @Test
    fun theCardFrameIsCroppedFromThePhotoAsThePreviewShowsIt() {
        // A 1000x2000 photo filling a 500x1000 preview: half scale, nothing cut off
        assertEquals(IntRect(50, 88, 950, 594), cropRect(1000, 2000, 500, 1000, 25, 44, 450, 253))
        // The keyboard leaves 600 px of preview: the photo is cut off 200 px above and below
        assertEquals(IntRect(50, 488, 950, 994), cropRect(1000, 2000, 500, 600, 25, 44, 450, 253))
        // A landscape photo in a portrait preview is cut off at the sides
        assertEquals(IntRect(775, 44, 1225, 297), cropRect(2000, 1000, 500, 1000, 25, 44, 450, 253))
        // Clamped to the photo, and never empty
        assertEquals(IntRect(0, 1800, 1000, 2000), cropRect(1000, 2000, 500, 1000, -100, 900, 1000, 500))
        // A frame at 600,1100 maps to 1200,2200, past the photo, and is clamped to the one pixel
        // in its bottom-right corner.
        assertEquals(IntRect(999, 1999, 1000, 2000), cropRect(1000, 2000, 500, 1000, 600, 1100, 50, 50))
    }
}
