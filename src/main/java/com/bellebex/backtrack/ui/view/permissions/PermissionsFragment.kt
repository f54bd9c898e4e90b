package com.bellebex.backtrack.ui.view.permissions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.ui.util.arePermissionsGranted

/**
 * Asks for the microphone, camera and notification permissions, then goes back to the screen that
 * sent the user here.
 */
class PermissionsFragment : Fragment() {

    private val viewModel: PermissionsViewModel by viewModels()
    private val analytics = Analytics()
    private var isLeaving = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                PermissionsScreen(viewModel)
                // Re-checks whenever a permission result lands in the view model
                LaunchedEffect(viewModel.uiState) {
                    checkPermissions()
                }
            }
        }
    }

    /**
     * Also re-checks on returning from the app's system settings.
     */
    override fun onStart() {
        super.onStart()
        checkPermissions()
    }

    /**
     * Leaves once, even when onStart and a result both find everything granted.
     */
    private fun checkPermissions() {
        if (!isLeaving && arePermissionsGranted(requireActivity(), viewModel)) {
            isLeaving = true
            analytics.trackPermissionsGranted()
            findNavController().popBackStack()
        }
    }
}
