/*
 * Room-generated queries for the recordings table: insert, update state or shortId by id, delete
 * by id, and read rows, optionally filtered by stored state name.
 */
package com.bellebex.backtrack.storage.recording

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordingsDao {

    @Query("UPDATE recordings SET state = :stateName WHERE id = :recordingId")
    fun updateRecordingState(recordingId: String, stateName: String)

    @Query("UPDATE recordings SET shortId = :shortId WHERE id = :recordingId")
    fun updateRecordingShortId(recordingId: String, shortId: String)

    /**
     * An existing row with the same id is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRecordings(recordings: List<Recording>)

    @Query("DELETE FROM recordings WHERE id = :recordingId")
    fun deleteRecording(recordingId: String)

    @Query("SELECT * FROM recordings")
    fun getAllRecordings(): List<Recording>

    /**
     * Matches rows stored as UPLOADED or FAILED; NEW and null states are excluded.
     */
    @Query("SELECT * FROM recordings WHERE state = 'UPLOADED' OR state = 'FAILED'")
    fun getUploadedRecordings(): List<Recording>

    @Query("SELECT * FROM recordings WHERE state = 'FAILED'")
    fun getFailedRecordings(): List<Recording>
}
