/*
 * Activity extensions that open this app's system settings page and show or hide the soft keyboard
 * by handing a View to overloads taking one.
 */
package com.bellebex.backtrack.ui.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

fun Activity.openAppSettings() {
	// The package URI selects which app's details screen opens.
	Intent(
		Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
		Uri.fromParts("package", packageName, null)
	).also { startActivity(it) }
}

// Falls back to a throwaway view when nothing has focus
fun Activity.hideKeyboard(): Unit = hideKeyboard(currentFocus ?: View(this))

fun Activity.showKeyboard(): Unit = showKeyboard(currentFocus ?: View(this))
