package com.bellebex.backtrack.storage.recording

/**
 * Names are persisted as text, so renaming a constant breaks stored rows and DAO queries.
 */
enum class State {
    NEW,        // not uploaded yet
    UPLOADED,   // uploaded to the server
    FAILED      // failed to upload to the server
}
