/*
 * Builds the NavDirections objects that the history screen hands to the nav controller. Each
 * private data class pairs a nav graph action id with a Bundle of its arguments. The companion
 * functions are the only way to get one.
 */
package com.bellebex.backtrack.ui.view.history

import android.os.Bundle
import androidx.navigation.NavDirections
import com.bellebex.backtrack.R

/**
 * Private constructor: directions are obtained only through the companion factories.
 */
class HistoryFragmentDirections private constructor() {
  private data class ActionHistoryFragmentToExportWebViewFragment(
    val url: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_historyFragment_to_exportWebViewFragment

    override val arguments: Bundle
      get() {
        // A new Bundle is built on every read of arguments, so no two callers share or alter the
        // same instance.
        val result = Bundle()
        // The key "url" is the one ExportWebViewFragment reads with getString("url").
        result.putString("url", this.url)
        return result
      }
  }

  /**
   * An uploaded recording is opened by its short id, so recordingId is always put empty.
   */
  private data class ActionHistoryFragmentToRecordingFragment(
    val recordingShortId: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_historyFragment_to_recordingFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("recordingId", "")
        result.putString("recordingShortId", this.recordingShortId)
        return result
      }
  }

  companion object {
    fun actionHistoryFragmentToExportWebViewFragment(url: String = ""): NavDirections =
        ActionHistoryFragmentToExportWebViewFragment(url)

    fun actionHistoryFragmentToRecordingFragment(recordingShortId: String = ""): NavDirections =
        ActionHistoryFragmentToRecordingFragment(recordingShortId)
  }
}
