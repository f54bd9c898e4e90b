/*
 * Holds an immutable data class whose two nullable fields default to null, so a new instance
 * starts empty.
 */
package com.bellebex.backtrack.ui.view.auth

import com.bellebex.backtrack.ui.model.User

data class ScreenState (
    val googleAuthSuccess: Boolean? = null,
    val user: User? = null
)
