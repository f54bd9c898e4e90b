/*
 * Declares two constants, HISTORY and RECORDING, as the possible destination values.
 */
package com.bellebex.backtrack.ui.view.auth

enum class Destination {
    HISTORY, RECORDING
}
