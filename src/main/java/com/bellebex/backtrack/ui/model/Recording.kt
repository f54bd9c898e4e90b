package com.bellebex.backtrack.ui.model

import com.bellebex.backtrack.storage.recording.State

/**
 * A recording as the history list shows it. state is null for rows fresh from the server.
 */
data class Recording(
    val id: String,
    val title: String,
    val firstName: String?,
    val lastName: String?,
    val company: String?,
    val createdAt: String?,
    val thumbnailUrl: String?,
    val shortId: String?,
    val state: State? = null
)
