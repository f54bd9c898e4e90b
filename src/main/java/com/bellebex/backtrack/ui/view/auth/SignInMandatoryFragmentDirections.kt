/*
 * Gives a single navigation action from the mandatory sign-in screen to the countdown screen,
 * exposed through a companion factory on a class that cannot be instantiated.
 */
package com.bellebex.backtrack.ui.view.auth

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.bellebex.backtrack.R

class SignInMandatoryFragmentDirections private constructor() {
    companion object {
        fun actionSignInMandatoryFragmentToCountdownFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_signInMandatoryFragment_to_countdownFragment)
    }
}
