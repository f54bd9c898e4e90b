/*
 * Maps a State to its enum name and back; toState throws for text matching no constant.
 */
package com.bellebex.backtrack.storage.recording

import androidx.room.TypeConverter

class RecordingStateConverter {
    @TypeConverter
    fun fromState(state: State): String {
        return state.name
    }

    @TypeConverter
    fun toState(name: String): State {
        return State.valueOf(name)
    }
}
