/*
 * Describes one row of the recordings table keyed by id; state is nullable since rows added before
 * the state column have none.
 */
package com.bellebex.backtrack.storage.recording

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recordings")
data class Recording(
    @PrimaryKey val id: String,
    val title: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val company: String? = null,
    val createdAt: String? = null,
    val thumbnailUrl: String? = null,
    val shortId: String? = null,
    val state: State?
)
