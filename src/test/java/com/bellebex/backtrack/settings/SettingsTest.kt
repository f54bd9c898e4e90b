/*
 * Drives MainActivity under Robolectric to the settings screen, either signed in with a token or
 * signed out, and works the screen through its Compose texts. The tests pick and store the
 * backtrack length, open the account pages and browser rows, and sign out. openSettings must run
 * first in each test, because screen, destination and picker all read the activity it builds.
 * After each click, idle() lets navigation and dialogs settle before the next check.
 */
package com.bellebex.backtrack.settings

import android.Manifest
import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.awaitEvent
import com.bellebex.backtrack.keepMixpanelEventsLocal
import com.bellebex.backtrack.app
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.composeTexts
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.ui.view.settings.SettingsWebViewFragment
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(BacktrackTestRunner::class)
class SettingsTest {
    /**
     * The getter builds a fresh manager on each read, so every check sees what is stored at that
     * moment.
     */
    private val prefs get() = EncryptedSharedPrefsManager(app)
    private lateinit var activity: MainActivity
    /**
     * This is re-read on each use, so after navigation it is the view of whichever fragment is
     * current.
     */
    private val screen get() = activity.currentFragment.requireView()
    private val destination get() = activity.navHost.navController.currentDestination?.id

    @Before
    fun setUp() {
        // This is set before any test starts the activity, and the back button events are later
        // checked with awaitEvent.
        keepMixpanelEventsLocal()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openSettings(token: String?) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The token goes into both the stored prefs and the MainViewModel before navigating, so
        // the settings screen opens already signed in or signed out.
        prefs.putToken(token)
        ViewModelProvider(activity)[MainViewModel::class.java].setToken(token)
        activity.navHost.navController.navigate(R.id.settingsFragment)
        idle()
    }

    /**
     * Returns null once the time picker dialog is dismissed, which the checks after Confirm and
     * Cancel rely on.
     */
    private fun picker() = activity.supportFragmentManager.findFragmentByTag("timePicker") as DialogFragment?

    @Test
    fun theBacktrackLengthIsPickedStoredAndShown() {
        openSettings(null)
        assertTrue("5:00" in screen.composeTexts())
        screen.clickComposeText("Backtrack Length")
        idle()
        val dialog = picker()!!.requireView()
        assertTrue("5:00" in dialog.composeTexts())
        // Two taps on "+" from 5:00 give 7:00, so 7 minutes is stored after Confirm.
        repeat(2) { dialog.clickComposeText("+"); idle() }
        dialog.clickComposeText("Confirm")
        idle()
        assertNull(picker())
        assertEquals(7, prefs.getBacktrackLengthMin())
        assertTrue("7:00" in screen.composeTexts())

        screen.clickComposeText("Backtrack Length")
        idle()
        // One tap on "-" changes the dialog, but Cancel discards it, so both the stored value and
        // the row stay at 7.
        picker()!!.requireView().apply { assertTrue("7:00" in composeTexts()); clickComposeText("-"); idle(); clickComposeText("Cancel") }
        idle()
        assertNull(picker())
        assertEquals(7, prefs.getBacktrackLengthMin())
        assertTrue("7:00" in screen.composeTexts())
    }

    @Test
    fun signedInTheAccountRowsOpenTheirPagesAndTheBrowserRowsABrowser() {
        openSettings("jwt-1")
        val base = app.getString(R.string.api_base_url)
        // Each account row must open a SettingsWebViewFragment, and its back link must return to
        // settings and log its own back event.
        for ((row, path, backEvent) in listOf(
            Triple("Profile", "/settings", "Profile back button click"),
            Triple("Contact Preferences", "/min-onboarding-embed", "Contact preferences back button click"),
            Triple("Connect to a CRM", "/min-zapier-integrations-embed", "Connect to crm back button click"),
        )) {
            screen.clickComposeText(row)
            idle()
            val page = activity.currentFragment as SettingsWebViewFragment
            val url = page.requireArguments().getString("url")!!
            // The page path follows the session token URL-encoded, so "/settings" appears as
            // "%2Fsettings".
            assertTrue(url, url.startsWith("$base/restore-session?token=jwt-1&redirect=${URLEncoder.encode(path, "UTF-8")}"))
            screen.clickComposeText("< Settings")
            idle()
            assertEquals(R.id.settingsFragment, destination)
            awaitEvent("$backEvent (android)")
        }
        // These rows leave the app: each click starts an ACTION_VIEW intent for an https page,
        // taken one at a time from the started-activity queue.
        for (row in listOf("Give Feedback", "Visit Help Center")) {
            screen.clickComposeText(row)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!.startsWith("https://"))
        }
        // While signed in, no Sign In row may be shown.
        assertFalse("Sign In" in screen.composeTexts())
    }

    @Test
    fun signOutClearsTheTokenStopsRecordingAndLeavesOnlyTheGeneralRows() {
        openSettings("jwt-1")
        screen.clickComposeText("Sign Out")
        idle()
        assertNull(prefs.getToken())
        assertNull(ViewModelProvider(activity)[MainViewModel::class.java].token.value)
        assertEquals(R.id.signInMandatoryFragment, destination)
        // Drains the queue of started services and keeps the last one, which must be the stop for
        // AudioRecorderService. last() throws if no service was started.
        val stop = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(AudioRecorderService::class.java.name, stop.component?.className)
        assertEquals("ACTION_STOP", stop.action)

        activity.navHost.navController.navigate(R.id.settingsFragment)
        idle()
        val rows = listOf("Profile", "Contact Preferences", "Connect to a CRM", "Give Feedback", "Visit Help Center", "Sign In", "Sign Out")
        // Filtering the screen's texts down to the known row names keeps their order, so exactly
        // these three general rows must remain, in this order.
        assertEquals(listOf("Give Feedback", "Visit Help Center", "Sign In"), screen.composeTexts().filter { it in rows })
        screen.clickComposeText("Sign In")
        idle()
        assertEquals(R.id.signInFragment, destination)
    }
}
