/*
 * Drives sign-in through the web views without loading pages: the tests build JWTs, hand
 * navigations straight to the WebViewClient, and check what the app stores, where it navigates,
 * which dialogs it shows and which analytics events it queues. The cases are the login callback on
 * the mandatory screen, the callback on the sheet opened from capture, the credentials error page
 * and the Google link, which signs in through the credential picker and ServerStandIn.
 */
package com.bellebex.backtrack.auth

import com.bellebex.backtrack.awaitEvent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.permissions.AppRule
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.ui.view.auth.SignInFragment
import com.bellebex.backtrack.ui.view.auth.SignInMandatoryFragment
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.waitUntil
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.credentials.StandInCredentialManager
import stubs.credentials.StandInCredentialManager.GoogleAccount
import stubs.server.ServerStandIn

@RunWith(BacktrackTestRunner::class)
class SignInTest {
    /**
     * The same base URL the app builds its login page from, read from resources.
     */
    private val base get() = app.getString(R.string.api_base_url)
    /**
     * The app scheme the login page redirects to after sign-in; the JWT follows it.
     */
    private val callback = "backtrack-android://login-callback?token="

    @get:Rule
    val rule = AppRule()

    /**
     * Three parts (a header, the payload and a fixed third) are each encoded as Base64url without
     * padding and joined with dots, so the app can read the claims from the middle part.
     */
    private fun jwt(payload: String) = listOf("""{"alg":"HS256"}""", payload, "signature")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    /**
     * Searches depth-first and returns the first WebView under this view.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /** The page navigates to [url]; returns whether the app took the navigation over. */
    private fun WebView.navigateTo(url: String): Boolean {
        // A main-frame GET with no gesture or redirect, as a page's own navigation arrives.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the client directly, so no page loads; idle lets the navigation and state changes
        // the app makes settle.
        return shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, request).also { idle() }
    }

    @Test
    fun theLoginCallbackSignsInStoresTheUserAndOpensCapture() {
        // A length other than the default 5; the check below shows that signing in keeps it.
        EncryptedSharedPrefsManager(app).putBacktrackLengthMin(7)
        val activity = rule.launch().get()
        val webView = activity.currentFragment.requireView().webView()!!
        assertEquals("$base/login?redirect_uri=backtrack-android-mac-app&from_android_app=true",
            shadowOf(webView).lastLoadedUrl)

        val token = jwt("""{"id":"user-1","email":"ann@example.com"}""")
        // Query text after the token, here state=x, is not part of the stored token, as the check
        // below shows.
        assertTrue(webView.navigateTo("$callback$token&state=x"))
        assertEquals(R.id.countdownFragment, activity.navHost.navController.currentDestination?.id)
        val stored = EncryptedSharedPrefsManager(app)
        assertEquals(listOf(token, "user-1", "ann@example.com", 7),
            listOf(stored.getToken(), stored.getUserId(), stored.userEmail, stored.getBacktrackLengthMin()))
        val main = ViewModelProvider(activity)[MainViewModel::class.java]
        assertEquals(token, main.token.value)
        assertEquals(User("user-1", token, "ann@example.com"), main.user)
        awaitEvent("Sign in success (android)")
    }

    @Test
    fun theSheetGoesOnToHistoryOrToTheRecordingScreenWithTheMicStopped() {
        for ((destination, screen) in listOf("HISTORY" to R.id.historyFragment, "RECORDING" to R.id.recordingFragment)) {
            val activity = rule.launch().get()
            val nav = activity.navHost.navController
            nav.navigate(R.id.countdownFragment)
            // The sheet is opened from the capture screen with its destination argument, as the
            // capture screen's History button does.
            nav.navigate(R.id.action_captureFragment_to_signInFragment, bundleOf("destination" to destination))
            idle()
            val sheet = activity.navHost.childFragmentManager.fragments.filterIsInstance<SignInFragment>().single()
            val token = jwt("""{"id":"user-$destination","email":"ann@example.com"}""")
            assertTrue(sheet.requireView().webView()!!.navigateTo("$callback$token"))

            assertEquals(screen, nav.currentDestination?.id)
            // The sheet is replaced, so the capture screen stays right below the new screen.
            assertEquals(R.id.countdownFragment, nav.previousBackStackEntry?.destination?.id)
            assertEquals(token, EncryptedSharedPrefsManager(app).getToken())
            assertEquals(token, ViewModelProvider(activity)[MainViewModel::class.java].token.value)
            // Drains the started-service intents, ending on the null that an empty queue returns,
            // and looks for a stop sent to the recorder service.
            val stop = generateSequence { shadowOf(app).nextStartedService }.any {
                it.component?.className == AudioRecorderService::class.java.name && it.action == "ACTION_STOP"
            }
            // Only the recording destination stops the microphone.
            assertEquals(destination == "RECORDING", stop)
        }
    }

    @Test
    fun aCredentialsErrorShowsTheFailureAndOtherPagesLoadAsUsual() {
        val activity = rule.launch().get()
        val webView = activity.currentFragment.requireView().webView()!!
        // A login page without an error, and a callback whose payload lacks an id, are both left
        // to the web view and show no dialog.
        assertFalse(webView.navigateTo("$base/login?callbackUrl=x"))
        assertFalse(webView.navigateTo(callback + jwt("""{"email":"ann@example.com"}""")))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The error=CredentialsSignin query is what the app takes over and answers with the
        // failure dialog.
        assertTrue(webView.navigateTo("$base/login?error=CredentialsSignin"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Authentication Failed", shadowOf(dialog).title.toString())
        assertTrue(activity.currentFragment is SignInMandatoryFragment)
        awaitEvent("Sign in failure (android)")
    }

    @Test
    fun theGoogleLinkSignsInWithTheDevicesAccountAndAVerifyErrorShowsTheFailure() {
        val activity = rule.launch().get()
        val fragment = activity.currentFragment as SignInMandatoryFragment
        val viewModel = fragment.signInViewModel
        val webView = fragment.requireView().webView()!!
        val googleLink = "https://accounts.google.com/o/oauth2/v2/auth?client_id=x"
        // The Google link is taken over, but with no account on the picker nothing follows: no
        // result, no user on the server and no navigation.
        assertTrue(webView.navigateTo(googleLink))
        assertNull(viewModel.uiState.googleAuthSuccess)
        assertTrue(ServerStandIn.users().isEmpty() && activity.currentFragment is SignInMandatoryFragment)

        // Called directly with an empty first argument, which the verify step rejects, so the
        // result is false.
        runBlocking { viewModel.googleAuth("", "bob@example.com", "Bob") }
        assertEquals(false, viewModel.uiState.googleAuthSuccess)
        idle()
        assertEquals("Authentication Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // A page loading again redraws the screen, which shows the failure no second time
        shadowOf(webView).webViewClient.run { onPageStarted(webView, base, null); onPageFinished(webView, base) }
        idle()
        // Still only the one dialog from the failure above.
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // With an account on the picker, the same link completes sign-in.
        StandInCredentialManager.googleAccount = GoogleAccount("bob@example.com", "Bob", "google-id-token")
        assertTrue(webView.navigateTo(googleLink))
        // Polled in real time until the sign-in lands on the capture screen.
        waitUntil { activity.navHost.navController.currentDestination?.id == R.id.countdownFragment }
        val user = viewModel.uiState.user!!
        // The id is the one ServerStandIn gave the user it created.
        assertEquals(User(ServerStandIn.users().single().id, user.token, "bob@example.com"), user)
        assertEquals(user.token, EncryptedSharedPrefsManager(app).getToken())
    }
}
