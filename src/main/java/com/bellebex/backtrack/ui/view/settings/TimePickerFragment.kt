/*
 * Shows a dialog holding a Compose time picker that starts at the current backtrack length from
 * the activity-shared settings state. Confirm saves the chosen minutes to encrypted preferences,
 * then copies them into that shared state before closing. Cancel only logs an analytics event and
 * closes.
 */
package com.bellebex.backtrack.ui.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

class TimePickerFragment : DialogFragment() {

    /**
     * Scoped to the hosting activity, so the settings state replaced on confirm is the same
     * instance the activity and its other fragments get.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    private val analytics = Analytics()

    private lateinit var encryptedSharedPrefsManager: EncryptedSharedPrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate because requireContext() throws before attachment; onConfirmClicked
        // assumes this lateinit field is already set.
        encryptedSharedPrefsManager = EncryptedSharedPrefsManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Remove dialog title
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return ComposeView(requireContext()).apply {
            setContent {
                TimePickerScreen(
                    initTimeValue = mainViewModel.settingsUiState.backtrackLengthMin,
                    onCancel = { onCancelClicked() },
                    onConfirm = { onConfirmClicked(it) }
                )
            }
        }
    }

    private fun onCancelClicked() {
        analytics.trackBacktrackLengthCancelClick()
        dismiss()
    }

    private fun onConfirmClicked(timeValue: Int) {
        encryptedSharedPrefsManager.putBacktrackLengthMin(timeValue)
        // Assigns a new copy instead of changing a field in place, so the state object itself
        // changes, after the value is already persisted.
        mainViewModel.settingsUiState =
            mainViewModel.settingsUiState.copy(backtrackLengthMin = timeValue)
        analytics.trackBacktrackLengthConfirmClick()
        dismiss()
    }
}
