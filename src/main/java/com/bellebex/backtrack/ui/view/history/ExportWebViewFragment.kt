/*
 * Reads the "url" argument when the view is created and shows it in a Compose screen hosted by a
 * ComposeView. The screen's back callback records an analytics event, then pops this fragment off
 * the navigation back stack.
 */
package com.bellebex.backtrack.ui.view.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.analytics.Analytics

/**
 * Shows the export page whose address comes in the "url" argument.
 */
class ExportWebViewFragment : Fragment() {

    private val analytics = Analytics()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A missing bundle or missing key gives an empty string, so the screen always receives a
        // non-null url.
        val url = arguments?.getString("url").orEmpty()
        return ComposeView(requireContext()).apply {
            setContent {
                ExportWebViewScreen(url = url, onBackButtonClicked = ::onBackButtonClicked)
            }
        }
    }

    private fun onBackButtonClicked() {
        analytics.trackHistoryExportBackButtonClick()
        findNavController().popBackStack()
    }
}
