/*
 * Hosts the settings screen as a Compose view and turns each of its clicks into an analytics event
 * followed by navigation, a dialog, a browser launch or sign-out. The screen's content is rebuilt
 * on every resume from the activity-scoped MainViewModel. The profile, contact preferences and CRM
 * entries all open the same web view destination and differ only in the path given to
 * getUrlWithRestoreSession and the type string. Sign-out clears the token in storage and in the
 * view model before leaving the screen.
 */
package com.bellebex.backtrack.ui.view.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.getUrlWithRestoreSession

class SettingsFragment : Fragment() {
    /**
     * Scoped to the activity, so a token or settings change made here is seen by other fragments
     * of the same activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val analytics = Analytics()
    private lateinit var encryptedSharedPrefsManager: EncryptedSharedPrefsManager
    private lateinit var composeView: ComposeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than in a field initializer because requireContext throws until the
        // fragment is attached.
        encryptedSharedPrefsManager = EncryptedSharedPrefsManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept in a field so onResume can set its content; the fragment lifecycle runs
        // onCreateView before onResume, so the lateinit is assigned by then.
        val view = ComposeView(requireContext())
        composeView = view
        return view
    }

    override fun onResume() {
        super.onResume()
        // Content is set again on each resume, so backtrackLengthMin is read again from
        // settingsUiState whenever the user comes back to this screen.
        setContent()
    }

    private fun setContent() {
        composeView.setContent {
            SettingsScreen(
                mainViewModel = mainViewModel,
                backtrackLengthMin = mainViewModel.settingsUiState.backtrackLengthMin,
                onCloseButtonClicked = { onCloseButtonClicked() },
                onBacktrackLengthClicked = { onBacktrackLengthClicked() },
                onProfileClicked = { onProfileClicked() },
                onContactPreferencesClicked = { onContactPreferencesClicked() },
                onConnectToCrmClicked = { onConnectToCrmClicked() },
                onGiveFeedBackClicked = { openGiveFeedBack() },
                onVisitHelpCenterClicked = { openVisitHelpCenter() },
                onSignInClicked = { signIn() },
                onSignOutClicked = { signOut() }
            )
        }
    }

    fun onCloseButtonClicked() {
        analytics.trackSettingsCloseClick()
        findNavController().popBackStack()
    }

    fun onBacktrackLengthClicked() {
        analytics.trackBacktrackLengthClick()
        // If the fragment has no activity, the click is still tracked but no dialog is shown.
        activity?.supportFragmentManager?.let {
            val timePickerFragment = TimePickerFragment()
            timePickerFragment.show(it, "timePicker")
        }
    }

    fun onProfileClicked() {
        analytics.trackProfileClick()
        val webpageUrl = requireContext().getString(R.string.api_base_url)
        // The URL is the api_base_url string resource with this path applied by
        // getUrlWithRestoreSession; the two entries below repeat the same steps with their own
        // paths.
        val url = webpageUrl.getUrlWithRestoreSession("/settings", true, true)
        findNavController().navigate(
            SettingsFragmentDirections.actionSettingsFragmentToSettingsWebViewFragment(
                url,
                "PROFILE"
            )
        )
    }

    fun onContactPreferencesClicked() {
        analytics.trackContactPreferencesClick()
        val webpageUrl = requireContext().getString(R.string.api_base_url)
        val url = webpageUrl.getUrlWithRestoreSession("/min-onboarding-embed", true, true)
        findNavController().navigate(
            SettingsFragmentDirections.actionSettingsFragmentToSettingsWebViewFragment(
                url,
                "CONTACT_PREFERENCES"
            )
        )
    }

    fun onConnectToCrmClicked() {
        analytics.trackConnectToCrmClick()
        val webpageUrl = requireContext().getString(R.string.api_base_url)
        val url = webpageUrl.getUrlWithRestoreSession("/min-zapier-integrations-embed", true, true)
        findNavController().navigate(
            SettingsFragmentDirections.actionSettingsFragmentToSettingsWebViewFragment(
                url,
                "CONNECT_TO_CRM"
            )
        )
    }

    fun openGiveFeedBack() {
        analytics.trackGiveFeedbackClick()
        openWebPageInBrowser("https://feedback.example/form")
    }

    fun openVisitHelpCenter() {
        analytics.trackVisitHelpCenterClick()
        openWebPageInBrowser("https://help.example/help-center")
    }

    private fun openWebPageInBrowser(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    fun signIn() {
        findNavController().navigate(R.id.signInFragment)
    }

    fun signOut() {
        analytics.trackSignOutClick()
        // Clears both the stored token and the copy in the shared view model, so neither one still
        // holds the signed-out user's token.
        encryptedSharedPrefsManager.putToken(null)
        mainViewModel.setToken(null)
        findNavController().navigate(R.id.signInMandatoryFragment)
        // Runs after the navigation call; with no activity attached, startService is skipped and
        // no stop request reaches AudioRecorderService.
        stopMicrophoneRecording()
    }

    private fun stopMicrophoneRecording() {
        val intent = Intent(activity, AudioRecorderService::class.java)
        intent.action = AudioRecorderService.ACTION_STOP
        activity?.startService(intent)
    }
}
