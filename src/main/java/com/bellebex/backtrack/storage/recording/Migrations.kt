package com.bellebex.backtrack.storage.recording

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Add the new 'state' column to the recordings table
        db.execSQL("ALTER TABLE recordings ADD COLUMN state VARCHAR(10)")
    }
}
