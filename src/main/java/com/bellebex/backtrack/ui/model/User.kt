package com.bellebex.backtrack.ui.model

/**
 * The signed-in user; token is the JWT sent as the bearer token.
 */
data class User(
    val id: String,
    val token: String,
    val email: String
)
