/*
 * Builds NavDirections for each navigation action that leaves the capture screen. Actions without
 * arguments use ActionOnlyNavDirections. The sign-in and recording actions use private data
 * classes that pack their string arguments into a Bundle. Callers reach everything through the
 * companion object's factory methods.
 */
package com.bellebex.backtrack.ui.view.capture

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.bellebex.backtrack.R

/**
 * The constructor is private, so the companion methods are the only way in.
 */
class CaptureFragmentDirections private constructor() {
  companion object {
    fun actionCaptureFragmentToPermissionsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_captureFragment_to_permissionsFragment)

    fun actionCaptureFragmentToSignInFragment(destination: String = ""): NavDirections =
        ActionCaptureFragmentToSignInFragment(destination)

    /**
     * Each argument defaults to an empty string. For example, passing only "abc" sends recordingId
     * "abc" and recordingShortId "".
     */
    fun actionCaptureFragmentToRecordingFragment(recordingId: String = "", recordingShortId: String
        = ""): NavDirections = ActionCaptureFragmentToRecordingFragment(recordingId,
        recordingShortId)

    fun actionCaptureFragmentToHistoryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_captureFragment_to_historyFragment)

    fun actionCaptureFragmentToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_captureFragment_to_settingsFragment)
  }

  /**
   * As a data class it compares by the destination value, so two directions with the same
   * destination are equal.
   */
  private data class ActionCaptureFragmentToSignInFragment(
    val destination: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_captureFragment_to_signInFragment

    /**
     * A new Bundle is built on every read. The key must match the argument name declared for this
     * action in the navigation graph.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("destination", this.destination)
        return result
      }
  }

  private data class ActionCaptureFragmentToRecordingFragment(
    val recordingId: String = "",
    val recordingShortId: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_captureFragment_to_recordingFragment

    /**
     * Both keys are always written, even when empty, so the destination never receives a missing
     * argument.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("recordingId", this.recordingId)
        result.putString("recordingShortId", this.recordingShortId)
        return result
      }
  }
}
