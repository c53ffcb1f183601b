/*
 * Checks the app's Room database end to end on a real SQLite file in a JUnit temp folder. Each
 * test points the system property tangle.db.path at that file and opens AppDatabase through its
 * shared instance, then reads the file back over a separate raw bundled-driver connection. Setup
 * and teardown both reset the shared instance, so no open database carries over between tests, and
 * the property's earlier value is put back afterwards. The tests cover creation and seeding, an
 * in-place migration from version 64, one old step run directly, and the shape of the whole
 * migration chain.
 */
package com.velnoro.p3.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AppDatabaseTest {

    @TempDir
    lateinit var dir: File

    /**
     * Lazy, so it is built only after JUnit has injected dir. Only the 4-to-5 test makes the data
     * subfolder by hand; the other tests leave that to the database opening.
     */
    private val dbFile by lazy { File(dir, "data/tangle.db") }
    /**
     * Holds the property's value from before the test. Null means it was unset, and restore then
     * clears it instead of setting it.
     */
    private var savedDbPath: String? = null

    @BeforeEach
    fun pointDatabaseAtTempDir() {
        // Resetting before the path changes drops any instance still open on another file, so the
        // next get opens at dbFile.
        AppDatabase.resetInstance()
        // setProperty returns the previous value, which is kept for restore.
        savedDbPath = System.setProperty("tangle.db.path", dbFile.path)
    }

    @AfterEach
    fun restore() {
        AppDatabase.resetInstance()
        val saved = savedDbPath
        if (saved == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", saved)
    }

    /**
     * Opens its own connection to the file, bypassing Room, and closes it even when an assertion
     * in block throws. Callers reset the shared instance first, so Room lets go of the file before
     * the raw read.
     */
    private fun <T> raw(block: (SQLiteConnection) -> T): T {
        val connection = BundledSQLiteDriver().open(dbFile.path)
        try {
            return block(connection)
        } finally {
            connection.close()
        }
    }

    /**
     * Runs one statement and discards whether it produced a row.
     */
    private fun SQLiteConnection.exec(sql: String) = prepare(sql).use { it.step() }

    private fun SQLiteConnection.longs(sql: String): List<Long> = prepare(sql).use { st ->
        buildList { while (st.step()) add(st.getLong(0)) }
    }

    private fun SQLiteConnection.texts(sql: String): List<String> = prepare(sql).use { st ->
        buildList { while (st.step()) add(st.getText(0)) }
    }

    @Test
    fun `a new library database is created at version 65 in the data folder and stores rows`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        // A second caller gets the same instance.
        kotlin.test.assertSame(db, AppDatabase.get(getDatabaseBuilder()))

        // Two upserts on the same pair ("track", "t1") leave one row, so find returns the later
        // writer, dev-b.
        db.syncMetaDao.upsert(SyncMetaEntity("track", "t1", updatedAtMs = 10L, writerDeviceId = "dev-a"))
        db.syncMetaDao.upsert(SyncMetaEntity("track", "t1", updatedAtMs = 20L, writerDeviceId = "dev-b"))
        db.syncMetaDao.upsert(SyncMetaEntity("track", "t2", updatedAtMs = 5L, writerDeviceId = "dev-a", deleted = true))

        assertEquals("dev-b", db.syncMetaDao.find("track", "t1")?.writerDeviceId)
        // Two keys exist, t1 and t2, yet the count is 1, because the row marked deleted is not
        // counted.
        assertEquals(1L, db.syncMetaDao.countForEntityType("track"))
        db.syncMetaDao.delete("track", "t1")
        assertNull(db.syncMetaDao.find("track", "t1"))
        // Releases Room's hold on the file before the raw connection checks the stored version and
        // the seeded row.
        AppDatabase.resetInstance()

        raw { c ->
            assertEquals(listOf(65L), c.longs("PRAGMA user_version"))
            // The create callback seeds the local source.
            assertEquals(listOf("Tangle"), c.texts("SELECT type FROM source_instances WHERE id = 0"))
        }
    }

    @Test
    fun `a version 64 file is migrated to 65 on open and keeps its rows`() = runBlocking {
        // The first open creates a file at the current version. The count is only a query that
        // forces that open.
        AppDatabase.get(getDatabaseBuilder()).syncMetaDao.countForEntityType("track")
        AppDatabase.resetInstance()
        raw { c ->
            c.exec(
                "INSERT INTO library_folders (source_type, source_id, folder_id_at_source, name, " +
                    "parent_folder_id_at_source, position, kind, status, created_at, updated_at) " +
                    "VALUES ('Tangle', 0, 'f1', 'Crate', NULL, 0, 'Playlist', 'Active', 1, 1)",
            )
            // Winding user_version back makes the next open treat the file as version 64 and run
            // the 64-to-65 step over the folder row inserted above.
            c.exec("PRAGMA user_version = 64")
        }

        val db = AppDatabase.get(getDatabaseBuilder())
        // The migrated database opens and answers queries. No sync rows were ever written, so the
        // count is 0.
        assertEquals(0L, db.syncMetaDao.countForEntityType("track"))
        AppDatabase.resetInstance()

        raw { c ->
            assertEquals(listOf(65L), c.longs("PRAGMA user_version"))
            // The folder was inserted without library_group and comes back as 'Crate|Folders', so
            // its name survives and the column holds 'Folders' after the step.
            assertEquals(
                listOf("Crate|Folders"),
                c.texts("SELECT name || '|' || library_group FROM library_folders"),
            )
        }
    }

    @Test
    fun `the version 4 to 5 step writes the tag name into an empty snapshot payload as valid JSON`() = runBlocking {
        // Room is not involved here, so the folder the driver writes into is made by hand.
        dbFile.parentFile.mkdirs()
        val connection = BundledSQLiteDriver().open(dbFile.path)
        try {
            // These minimal tables hold only the columns the step reads and writes.
            connection.exec("CREATE TABLE snapshots (snapshot_id INTEGER PRIMARY KEY, payload TEXT NOT NULL, source_id INTEGER, tag_id_at_source TEXT)")
            connection.exec("CREATE TABLE tags (source_id INTEGER, tag_id_at_source TEXT, name TEXT)")
            connection.exec("INSERT INTO snapshots VALUES (1, '{}', 7, 't1')")
            connection.exec("INSERT INTO tags VALUES (7, 't1', 'Rock')")
            // The step runs directly on the raw connection. The snapshot's source_id 7 and
            // tag_id_at_source 't1' match the tag row, so the name 'Rock' goes into the '{}'
            // payload.
            Migrations.MIGRATION_4_5.migrate(connection)
            assertEquals(listOf("""{"tagName":"Rock"}"""), connection.texts("SELECT payload FROM snapshots"))
        } finally {
            connection.close()
        }
    }

    @Test
    fun `the migrations form one unbroken chain from version 1 to 65`() {
        // Each migration becomes a (start, end) pair. The expected list is (1,2), (2,3) … (64,65),
        // so a gap, a duplicate or a wrong order fails the check.
        val steps = Migrations.ALL.map { it.startVersion to it.endVersion }
        assertEquals((1..64).map { it to it + 1 }, steps)
    }
}
