/*
 * Immutable snapshot of the history screen: loaded recordings plus a second list, loading, refresh
 * and error flags, page counter and end-of-list marker.
 */
package com.bellebex.backtrack.ui.view.history

import com.bellebex.backtrack.ui.model.Recording

data class ScreenState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val items: List<Recording> = listOf(),
    val itemsCopy: List<Recording> = listOf(),
    val error: String? = null,
    val endReached: Boolean = false,
    val page: Int = 0,  // track current loaded page
    val isInternetAvailable: Boolean = true
)
