/*
 * Passes the fragment's view to activity keyboard helpers, doing nothing when view or activity is
 * null.
 */
package com.bellebex.backtrack.ui.util

import androidx.fragment.app.Fragment

fun Fragment.hideKeyboard() {
	view?.let {
		activity?.hideKeyboard(it)
	}
}

fun Fragment.showKeyboard() {
	view?.let {
		activity?.showKeyboard(it)
	}
}
