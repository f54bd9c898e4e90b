/*
 * Holds the AppRule shared by this package and by ContactInfoTest, and tests the permissions
 * screen. AppRule prepares device state before each test and, after it, destroys the activities
 * launched through it and stops ServerStandIn. PermissionsTest uses the rule with nothing granted,
 * so MainActivity opens PermissionsFragment. answer() plays the system permission dialog: it reads
 * the request the activity started and feeds back a result in the platform's extras. The tests
 * then check the view model's ScreenState, the switch states and where navigation goes as
 * permissions change.
 */
package com.bellebex.backtrack.permissions

import com.bellebex.backtrack.awaitEvent
import com.bellebex.backtrack.setOnline
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.ToggleableState
import androidx.compose.ui.state.ToggleableState.Off
import androidx.compose.ui.state.ToggleableState.On
import androidx.lifecycle.ViewModelProvider
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.composeNodes
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.ui.view.auth.SignInMandatoryFragment
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.ui.view.permissions.PermissionsFragment
import com.bellebex.backtrack.ui.view.permissions.PermissionsViewModel
import com.bellebex.backtrack.ui.view.permissions.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.ServerStandIn

/**
 * Device online, permissions granted (if asked), server stand-in up; destroys
 * what it launched, so no Compose work is left pending on the main thread for the next test.
 */
class AppRule(private val granted: Boolean = true) : ExternalResource() {
    /**
     * Controllers in launch order, kept so that after() can tear each one down.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    /**
     * setup() takes the activity through create, start and resume, and idle() runs pending
     * main-thread work before the controller is returned.
     */
    fun <A : Activity> launch(type: Class<A>): ActivityController<A> =
        Robolectric.buildActivity(type).setup().also { launched += it; idle() }

    fun launch() = launch(MainActivity::class.java)

    override fun before() {
        // When granted is false the three permissions keep Robolectric's default of denied.
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)
        setOnline(true)
        ServerStandIn.start()
    }

    override fun after() {
        // runCatching keeps one failing teardown from skipping the rest or leaving the server
        // running. The idle() that follows runs work posted during teardown within this test.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        idle()
        ServerStandIn.stop()
    }
}

@RunWith(BacktrackTestRunner::class)
class PermissionsTest {
    @get:Rule
    val rule = AppRule(granted = false)

    /** Answers the system permission dialog opened last; returns the permission it asked for. */
    private fun answer(activity: Activity, granted: Boolean): String {
        // The permission request arrives as a started activity carrying the requested names;
        // single() fails if more than one permission was asked for at once.
        val request = shadowOf(activity).nextStartedActivity
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val permission = request.getStringArrayExtra(names)!!.single()
        // Granted in the shadow app before the result is delivered, so permission checks agree
        // with the result.
        if (granted) shadowOf(app).grantPermissions(permission)
        // The result carries the names and the grant results in the same extras the platform uses
        // for a permission request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(names, arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED)))
        idle()
        return permission
    }

    /**
     * ViewModelProvider(this) returns the fragment's existing view model, so this reads the same
     * state the screen shows.
     */
    private val PermissionsFragment.state get() = ViewModelProvider(this)[PermissionsViewModel::class.java].uiState

    /** The mic, camera and notifications switches. */
    private fun View.switches() = composeNodes().filter { ToggleableState in it.config }

    /**
     * Invokes the node's click action directly; !! fails if the node has none.
     */
    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

    @Test
    fun rowsAndSwitchesAskForTheirPermissionsAndAllGrantedGoesBackToTheEntryScreen() {
        // With a rationale due for the mic, a denial is treated as a first refusal: it is only
        // recorded, and no settings page opens.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        val controller = rule.launch()
        val activity = controller.get()
        val fragment = activity.currentFragment as PermissionsFragment
        val view = fragment.requireView()

        // Denied once, with a rationale: only recorded
        view.clickComposeText("TURN ON THE MIC")
        assertEquals(RECORD_AUDIO, answer(activity, granted = false))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The state is still the default ScreenState after the refused mic request.
        assertEquals(ScreenState(), fragment.state)
        view.switches()[0].click()
        assertEquals(RECORD_AUDIO, answer(activity, granted = true))
        view.switches()[1].click()
        assertEquals(CAMERA, answer(activity, granted = true))
        // Mic and camera are granted and notifications are not.
        assertEquals(ScreenState(true, true, false), fragment.state)
        assertEquals(listOf(On, On, Off), view.switches().map { it.config[ToggleableState] })

        // Denied for good: the app's settings open
        view.clickComposeText("TURN ON NOTIFICATIONS")
        // No rationale is set for notifications, so this denial is treated as final and the app
        // opens its settings page.
        assertEquals(POST_NOTIFICATIONS, answer(activity, granted = false))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
        assertTrue(activity.currentFragment is PermissionsFragment)

        // Granted in the system settings, then back in the app
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Cycling the lifecycle stands for returning from the settings app. With everything
        // granted, the screen moves on to SignInMandatoryFragment.
        controller.pause().stop().restart().start().resume()
        idle()
        assertTrue(activity.currentFragment is SignInMandatoryFragment)
        awaitEvent("Permissions granted (android)")
    }

    @Test
    fun aPermissionRevokedWhileCapturingIsAskedForAgainThenCaptureResumes() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)
        val controller = rule.launch()
        val activity = controller.get()
        activity.navHost.navController.navigate(R.id.countdownFragment)
        idle()

        // Revoking the camera while on the countdown screen sends the app back to the permissions
        // screen on the next resume.
        shadowOf(app).denyPermissions(CAMERA)
        controller.pause().stop().restart().start().resume()
        idle()
        val fragment = activity.currentFragment as PermissionsFragment
        assertEquals(ScreenState(true, false, true), fragment.state)

        fragment.requireView().clickComposeText("TURN ON THE CAMERA")
        assertEquals(CAMERA, answer(activity, granted = true))
        // After the camera is granted again, navigation returns to the countdown destination.
        assertEquals(R.id.countdownFragment, activity.navHost.navController.currentDestination?.id)
    }
}
