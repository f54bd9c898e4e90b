/*
 * Checks the Room recordings database: each state is stored as its enum name, and the DAO's
 * queries filter on it. It also checks that a version 1 file built by hand opens at version 2
 * through MIGRATION_1_2 with its rows intact.
 */
package com.bellebex.backtrack.storage

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.app
import com.bellebex.backtrack.storage.recording.MIGRATION_1_2
import com.bellebex.backtrack.storage.recording.Recording
import com.bellebex.backtrack.storage.recording.RecordingsDatabase
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.storage.recording.getDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(BacktrackTestRunner::class)
class RecordingsDatabaseTest {

    /**
     * Runs the block on Dispatchers.IO and blocks until it finishes, so Room queries stay off the
     * main thread, where Room refuses them.
     */
    private fun <T> io(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun rowsKeepTheirStateByNameAndTheQueriesFilterByIt() = io {
        val db = getDatabase(app)
        val dao = db.getRecordingsDao()
        // Makes one row per State value, titled "Talk " plus the state's name, so ordering by
        // title orders the rows by state name.
        val rows = State.values().map { Recording(UUID.randomUUID().toString(), "Talk $it", state = it) }
        dao.insertRecordings(rows)
        val ids = rows.map { it.id }
        // Raw SQL reads the column as it is stored, with the three ids as bound arguments.
        // Filtering on these ids here and below keeps other rows in the shared database out of
        // each check.
        val stored = db.openHelper.readableDatabase.query(
            "SELECT state FROM recordings WHERE id IN (?, ?, ?) ORDER BY title", ids.toTypedArray()
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("FAILED", "NEW", "UPLOADED"), stored)
        assertEquals(rows.toSet(), dao.getAllRecordings().filter { it.id in ids }.toSet())
        assertEquals(listOf(State.FAILED), dao.getFailedRecordings().filter { it.id in ids }.map { it.state })
        // The test expects the uploaded query to return both the FAILED row and the UPLOADED row.
        assertEquals(setOf(State.FAILED, State.UPLOADED), dao.getUploadedRecordings().filter { it.id in ids }.map { it.state }.toSet())

        // Moving the first row to FAILED makes two of the three rows failed.
        dao.updateRecordingState(rows[0].id, State.FAILED.name)
        assertEquals(2, dao.getFailedRecordings().count { it.id in ids })
    }

    @Test
    fun aVersion1DatabaseOpensAtVersion2WithItsRows() = io {
        val path = app.getDatabasePath("recordings_v1").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use {
            it.execSQL("CREATE TABLE recordings (id TEXT NOT NULL, title TEXT NOT NULL, firstName TEXT, lastName TEXT, " +
                "company TEXT, createdAt TEXT, thumbnailUrl TEXT, shortId TEXT, PRIMARY KEY(id))")
            it.execSQL("INSERT INTO recordings (id, title, shortId) VALUES ('r1', 'Old talk', 'abc')")
            // The table has no state column and the file is marked version 1, so Room must run
            // MIGRATION_1_2 when it opens the file.
            it.version = 1
        }
        val db = Room.databaseBuilder(app, RecordingsDatabase::class.java, "recordings_v1").addMigrations(MIGRATION_1_2).build()
        // The first query opens the database and runs the migration, and the old row comes back
        // with a null state.
        assertEquals(listOf(Recording("r1", "Old talk", shortId = "abc", state = null)), db.getRecordingsDao().getAllRecordings())
        val sql = db.openHelper.readableDatabase
        assertEquals(2, sql.version)
        val columns = sql.query("PRAGMA table_info(recordings)").use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }
        assertTrue(columns.toString(), "state" in columns)
        db.close()
    }
}
