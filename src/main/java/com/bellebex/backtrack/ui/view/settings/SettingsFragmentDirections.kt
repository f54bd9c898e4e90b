/*
 * Builds the navigation action from settings to the settings web view, packing url and type into a
 * Bundle under those exact keys. Callers can get it only through the companion factory, because
 * both constructors are private.
 */
package com.bellebex.backtrack.ui.view.settings

import android.os.Bundle
import androidx.navigation.NavDirections
import com.bellebex.backtrack.R

class SettingsFragmentDirections private constructor() {
  private data class ActionSettingsFragmentToSettingsWebViewFragment(
    val url: String = "",
    val type: String = "",
  ) : NavDirections {
    override val actionId: Int = R.id.action_settingsFragment_to_settingsWebViewFragment

    override val arguments: Bundle
      get() {
        // A new Bundle is created on each read, so changes made to it by a caller do not affect
        // later reads.
        val result = Bundle()
        result.putString("url", this.url)
        result.putString("type", this.type)
        return result
      }
  }

  companion object {
    fun actionSettingsFragmentToSettingsWebViewFragment(url: String = "", type: String = "" ):
        NavDirections = ActionSettingsFragmentToSettingsWebViewFragment(url, type)
  }
}
