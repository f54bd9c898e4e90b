/*
 * Launches MainActivity in a fresh app state and checks that the first screen depends on the
 * runtime permissions. Without them, the permissions screen shows a row for each one; with the
 * microphone, camera and notifications granted, the mandatory sign-in screen shows.
 */
package com.bellebex.backtrack

import android.Manifest
import com.bellebex.backtrack.ui.view.auth.SignInMandatoryFragment
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.ui.view.permissions.PermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(BacktrackTestRunner::class)
class AppStartTest {

    @Test
    fun withoutPermissionsTheEntryScreenSendsToThePermissionsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the start navigation settle before the shown fragment is read.
        idle()
        assertTrue(activity.currentFragment is PermissionsFragment)
        val texts = activity.currentFragment.requireView().composeTexts()
        for (row in listOf("TURN ON THE MIC", "TURN ON THE CAMERA", "TURN ON NOTIFICATIONS")) {
            // A failure prints every text found.
            assertTrue(texts.toString(), row in texts)
        }
    }

    @Test
    fun withPermissionsTheEntryScreenShowsSignIn() {
        // Granted before the activity is built, so the first screen is chosen with them in place.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(activity.currentFragment is SignInMandatoryFragment)
        assertEquals(R.id.signInMandatoryFragment, activity.navHost.navController.currentDestination?.id)
    }
}
