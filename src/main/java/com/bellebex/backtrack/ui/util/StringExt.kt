/*
 * Checks whether a string matches the platform email pattern, or is a web URL containing
 * linkedin.com.
 */
package com.bellebex.backtrack.ui.util

import android.util.Patterns

fun String.isValidEmail(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String.isValidLinkedInUrl(): Boolean {
    return Patterns.WEB_URL.matcher(this).matches() && contains("linkedin.com")
}
