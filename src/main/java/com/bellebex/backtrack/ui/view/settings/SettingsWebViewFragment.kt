/*
 * Shows the page at the "url" argument in a Compose screen hosted by a ComposeView, reading the
 * url once when the view is created. On back it records a tracking event chosen by the "type"
 * argument, then pops this fragment.
 */
package com.bellebex.backtrack.ui.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.analytics.Analytics

/**
 * Shows the settings page at the "url" argument; the "type" argument (PROFILE,
 * CONTACT_PREFERENCES or CONNECT_TO_CRM) names it for tracking.
 */
class SettingsWebViewFragment : Fragment() {

    private val analytics = Analytics()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A missing bundle or missing key gives an empty string rather than null.
        val url = arguments?.getString("url").orEmpty()
        return ComposeView(requireContext()).apply {
            setContent {
                SettingsWebViewScreen(url = url, onBackButtonClicked = ::onBackButtonClicked)
            }
        }
    }

    private fun onBackButtonClicked() {
        // The type is read at click time. Any other value, or a missing one, matches no branch, so
        // nothing is tracked but the pop below still happens.
        when (arguments?.getString("type")) {
            "PROFILE" -> analytics.trackProfileBackButtonClick()
            "CONTACT_PREFERENCES" -> analytics.trackContactPreferencesBackButtonClick()
            "CONNECT_TO_CRM" -> analytics.trackConnectToCrmBackButtonClick()
        }
        findNavController().popBackStack()
    }
}
