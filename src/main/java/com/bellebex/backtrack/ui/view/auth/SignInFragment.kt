/*
 * Shows sign-in as a bottom sheet whose content is a Compose screen, and reacts to that screen's
 * success or failure callbacks. On success it stores the user's token, id and email in encrypted
 * preferences, passes the token and user to the activity-wide MainViewModel, records analytics,
 * closes itself and opens the screen named by the navigation argument. On failure it shows an
 * alert and leaves the sheet open. onCreate must run before onSuccess, because onSuccess uses the
 * preferences manager created there.
 */
package com.bellebex.backtrack.ui.view.auth

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.ui.view.auth.util.handleGoogleSignIn
import com.bellebex.backtrack.ui.view.capture.CaptureFragmentDirections
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

class SignInFragment : BottomSheetDialogFragment() {

    private val args: SignInFragmentArgs by navArgs()
    internal val signInViewModel by viewModels<SignInViewModel>()
    /**
     * Scoped to the activity, so the token and user set in onSuccess can be read by other
     * fragments of the same activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private lateinit var composeView: ComposeView
    private lateinit var encryptedSharedPrefsManager: EncryptedSharedPrefsManager
    private val analytics = Analytics()
    /**
     * Height in pixels, converted to dp in onStart; while null, the screen gets no height.
     */
    private var dialogHeight: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        encryptedSharedPrefsManager = EncryptedSharedPrefsManager(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        composeView = ComposeView(requireContext())
        return composeView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The height is 95% of the display height, for example a 2000 px display gives 1900 px. It
        // stays null when no activity is attached. The dialog is created before onCreateView.
        dialogHeight = activity?.windowManager?.defaultDisplay?.let { (it.height * 0.95f).toInt() }
        return BottomSheetDialog(requireContext(), theme).apply {
            // The sheet opens fully expanded, and when a height is known the collapsed peek height
            // equals it.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialogHeight?.let { behavior.peekHeight = it }
        }
    }

    override fun onStart() {
        super.onStart()
        val authUrl = "${requireContext().getString(R.string.api_base_url)}/login?redirect_uri=backtrack-android-mac-app&from_android_app=true"
        // This is set in onStart, so the content is replaced each time the fragment starts again.
        composeView.setContent {
            SignInScreen(
                signInViewModel = signInViewModel,
                height = dialogHeight?.let { with(LocalDensity.current) { it.toDp() } },
                signInUrl = authUrl,
                handleGoogleSignIn = { handleGoogleSignIn(requireContext(), signInViewModel, lifecycleScope) },
                onSuccess = ::onSuccess,
                onFailure = ::onFailure
            )
        }
    }

    internal fun onSuccess(user: User) {
        encryptedSharedPrefsManager.putToken(user.token)
        encryptedSharedPrefsManager.putUserId(user.id)
        encryptedSharedPrefsManager.putUserEmail(user.email)
        mainViewModel.setToken(user.token)
        mainViewModel.user = user
        analytics.trackSignInSuccess()

        findNavController().apply {
            // Popping first removes this sheet, so the following navigate calls start from the
            // screen below it; CaptureFragmentDirections actions resolve only when that is the
            // capture fragment.
            popBackStack()
            // Any destination other than these two only closes the sheet.
            when (args.destination) {
                "HISTORY" -> navigate(CaptureFragmentDirections.actionCaptureFragmentToHistoryFragment())
                "RECORDING" -> {
                    // The stop request goes to the recorder service before the recording screen is
                    // opened.
                    stopMicrophoneRecording()
                    navigate(CaptureFragmentDirections.actionCaptureFragmentToRecordingFragment())
                }
            }
        }
    }

    internal fun onFailure() {
        // The sheet is not dismissed, so the user can retry sign-in after closing the alert.
        AlertDialog.Builder(context)
            .setTitle("Authentication Failed")
            .setMessage("Sign in failed. Please try again.")
            .setPositiveButton("OK") { _, _ ->
                // User clicked OK
            }
            .show()
        analytics.trackSignInFailure()
    }

    private fun stopMicrophoneRecording() {
        val stopRecordingIntent = Intent(activity, AudioRecorderService::class.java).apply {
            action = AudioRecorderService.ACTION_STOP
        }
        // When no activity is attached, no stop request is sent.
        activity?.startService(stopRecordingIntent)
    }
}
