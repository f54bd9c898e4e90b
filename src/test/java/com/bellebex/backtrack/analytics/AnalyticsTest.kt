/*
 * Checks that tracked events land in Mixpanel's on-device queue with the stored email as their
 * email property, and with none while no email, or only a blank one, is stored.
 */
package com.bellebex.backtrack.analytics

import android.Manifest
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app
import com.bellebex.backtrack.awaitEvent
import com.bellebex.backtrack.keepMixpanelEventsLocal
import com.bellebex.backtrack.trackedEvents
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(BacktrackTestRunner::class)
class AnalyticsTest {

    /**
     * Runs before each test, so flushes fail and events stay in the queue that trackedEvents
     * reads.
     */
    @Before
    fun setUp() = keepMixpanelEventsLocal()

    @Test
    fun aTapInTheAppIsTrackedWithTheStoredEmail() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Stored before launch, so the click below is tracked with it.
        EncryptedSharedPrefsManager(app).putUserEmail("ann@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navHost.navController.navigate(R.id.settingsFragment)
        idle()
        activity.currentFragment.requireView().clickComposeText("Visit Help Center")
        // awaitEvent polls until the event is queued, then reads its newest copy.
        assertEquals("ann@example.com", awaitEvent("Visit help center click (android)").getString("email"))
    }

    @Test
    fun withoutAStoredEmailEventsCarryNoEmail() {
        Analytics().trackSignInClicked()
        // An email of only spaces counts as none: the failure event tracked after it has no email
        // property.
        EncryptedSharedPrefsManager(app).putUserEmail("  ")
        Analytics().trackSignInFailure()
        EncryptedSharedPrefsManager(app).putUserEmail("bob@example.com")
        Analytics().trackSignInSuccess()
        assertEquals("bob@example.com", awaitEvent("Sign in success (android)").getString("email"))
        // The filter keeps events other than these sign-in ones out of the order check.
        val events = trackedEvents().filter { it.first.startsWith("Sign in") }
        assertEquals(listOf("Sign in clicked (android)", "Sign in failure (android)", "Sign in success (android)"), events.map { it.first })
        // The first two were tracked with no email stored, and then with a blank one.
        events.take(2).forEach { assertFalse(it.second.has("email")) }
    }
}
