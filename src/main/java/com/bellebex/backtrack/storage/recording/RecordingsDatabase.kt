/*
 * Schema version 2 Room database of recordings, shared as one instance built with the 1-to-2
 * migration.
 */
package com.bellebex.backtrack.storage.recording

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Recording::class], version = 2, exportSchema = false)
abstract class RecordingsDatabase : RoomDatabase() {

    abstract fun getRecordingsDao(): RecordingsDao

}

@Volatile
private var INSTANCE: RecordingsDatabase? = null

fun getDatabase(context: Context): RecordingsDatabase {
    // Double-checked locking: the volatile field is read again inside the lock so concurrent first
    // calls build only one database.
    return INSTANCE ?: synchronized(RecordingsDatabase::class) {
        INSTANCE ?: Room.databaseBuilder(
            context.applicationContext, RecordingsDatabase::class.java,
            "recordings_database"
        ).addMigrations(MIGRATION_1_2).build().also { INSTANCE = it }
    }
}
