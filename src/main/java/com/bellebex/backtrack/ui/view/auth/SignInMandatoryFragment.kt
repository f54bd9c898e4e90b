/*
 * Shows a sign-in screen the user must complete, drawn with Compose inside a fragment. Each time
 * the fragment starts, it first checks permissions and, if any are missing, moves to the
 * permissions screen instead. Otherwise it renders SignInScreen with a login URL and hooks up
 * Google sign-in plus success and failure callbacks. On success the user's token, id and email are
 * saved to encrypted preferences and copied into the activity-scoped MainViewModel, then the
 * countdown screen opens. On failure an error dialog appears, and both outcomes are reported to
 * analytics.
 */
package com.bellebex.backtrack.ui.view.auth

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.ui.theme.WhiteTheme
import com.bellebex.backtrack.ui.util.arePermissionsGranted
import com.bellebex.backtrack.ui.view.auth.util.handleGoogleSignIn
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

class SignInMandatoryFragment : Fragment() {

    /**
     * Scoped to the host activity, so the token and user set in onSuccess stay available to other
     * fragments after this one is gone.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    internal val signInViewModel: SignInViewModel by viewModels()

    private lateinit var encryptedSharedPrefsManager: EncryptedSharedPrefsManager
    private lateinit var composeView: ComposeView
    private val analytics = Analytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate because requireContext() throws until the fragment is attached.
        encryptedSharedPrefsManager = EncryptedSharedPrefsManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept in a field and left empty here, because onStart fills in its content only after the
        // permission check passes.
        composeView = ComposeView(requireContext())
        return composeView
    }

    /**
     * Runs on every return to the foreground, so permissions are checked again each time and the
     * content is rebuilt.
     */
    override fun onStart() {
        super.onStart()

        // Check permissions first
        if (!arePermissionsGranted(requireActivity())) {
            findNavController().navigate(R.id.permissionsFragment)
            // Returning here means the sign-in content is never set when permissions are missing.
            return
        }

        // Build sign in URL
        val baseUrl = requireContext().getString(R.string.api_base_url)
        // The base URL comes from resources, so each build can point at its own server without
        // changing this string.
        val signInUrl = "$baseUrl/login?redirect_uri=backtrack-android-mac-app&from_android_app=true"

        // Show sign-in UI
        composeView.setContent {
            WhiteTheme {
                SignInScreen(
                    height = activity?.windowManager?.defaultDisplay?.height?.dp,
                    signInUrl = signInUrl,
                    signInViewModel = signInViewModel,
                    handleGoogleSignIn = {
                        handleGoogleSignIn(requireContext(), signInViewModel, lifecycleScope)
                    },
                    onSuccess = { user ->
                        onSuccess(user)
                    },
                    onFailure = {
                        onFailure()
                    }
                )
            }
        }
    }

    /**
     * Saves the user in two places: the encrypted copy lasts across restarts, and the view-model
     * copy serves the current session.
     */
    internal fun onSuccess(user: User) {
        // Store user data and navigate to countdown
        encryptedSharedPrefsManager.putToken(user.token)
        encryptedSharedPrefsManager.putUserId(user.id)
        encryptedSharedPrefsManager.putUserEmail(user.email)

        mainViewModel.setToken(user.token)
        mainViewModel.user = user

        // Track successful sign-in
        analytics.trackSignInSuccess()

        // Navigate to countdown
        findNavController().navigate(R.id.countdownFragment)
    }

    internal fun onFailure() {
        // Show error dialog
        AlertDialog.Builder(context)
            .setTitle("Authentication Failed")
            .setMessage("Sign in failed. Please try again.")
            .setPositiveButton("OK") { _, _ -> }
            .show()

        // Track sign-in failure
        analytics.trackSignInFailure()
    }
}
